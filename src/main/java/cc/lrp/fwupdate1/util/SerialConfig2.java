package cc.lrp.fwupdate1.util;

/**
 * Holds no state: the private constructor discards every value passed to it.
 */
public class SerialConfig2 {
	
	/**
	 * Создает объект конфигурации порта с параметрами по умолчанию:
	 * таймаут чтения 10000 мс., скорость 19200, 8 бит данных, контроль паритета - нет,
	 * 1 стоп-бит.
	 */
	public SerialConfig2() {
		// Parity 0 stands for no parity, as the comment above says.
		this(10000, 19200, 8, 0, 1);
	}
	
	/**
	 * Конструктор с параметрами порта (значения не сохраняются).
	 * 
	 * @param timeout таймаут чтения порта, мс.
	 * @param baudrate скорость передачи данных
	 * @param databits кол-во битов данных в байте
	 * @param parity контроль четности блока данных
	 * @param stopbits кол-во стоп-битов
	 */
	private SerialConfig2(int timeout, int baudrate, int databits, int parity, int stopbits) {
	}
}
