/*
 * Heartbeat thread: it reads TIME_OUT milliseconds from Configuration and prints a line after each
 * sleep of that length until it is interrupted. main starts one such thread and returns at once.
 */
import conf.Configuration;

public class ThreadTimeOut extends Thread {
	public ThreadTimeOut(String threadName) {
		super(threadName); // Initialize thread.
	}

	public void run() {
		long timeOut = Long.parseLong(new Configuration().getParam("TIME_OUT"));
		System.out.println("timeOut: " + timeOut);

		while (true) {
			try {
				sleep(timeOut);
				System.out.println("Thread corriendo: " + getName());
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	public static void main(String args[]) {
		new ThreadTimeOut("Gino").start();
		System.out.println("Termina thread main");
	}
}
