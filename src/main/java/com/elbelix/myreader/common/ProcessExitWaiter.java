/*
 * Waits up to a timeout in milliseconds for a process, on its own thread. It returns the exit
 * code, or Integer.MIN_VALUE if the process has not ended; a timeout of 0 waits indefinitely.
 */
package com.elbelix.myreader.common;

public class ProcessExitWaiter extends Thread {
  private Process process;
  private int exitCode = Integer.MIN_VALUE;

  public ProcessExitWaiter(Process process) {
    this.process = process;
  }

  public int waitForExit(int timeout) {
    this.start();
    try {
      this.join(timeout);
    } catch (InterruptedException e) {
      interrupt();
    }
    return exitCode;
  }

  @Override
  public void run() {
    try {
      exitCode = process.waitFor();
    } catch (Exception e) {
      // do nothing
    }
  }
}
