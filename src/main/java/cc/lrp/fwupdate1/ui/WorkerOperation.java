/*
 * Three constants, CONNECT, UPDATE and VERIFY, with no fields or methods.
 */
package cc.lrp.fwupdate1.ui;

enum WorkerOperation {
  CONNECT, UPDATE, VERIFY
}
