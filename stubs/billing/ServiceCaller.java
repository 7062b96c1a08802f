/*
 * Stand-in for the outside billing SDK, which cannot be had: every purchase request
 * is answered as unpaid (a non-zero result through handleExit).
 */
package billing;

public class ServiceCaller {

	public static final int RESULT_UNPAID = 1;

	public static void send(Listener listener, int code, String appId) {
		listener.handleExit(RESULT_UNPAID, 0, code, "unpaid");
	}
}
