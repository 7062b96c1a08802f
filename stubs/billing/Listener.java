/*
 * Stand-in for the outside billing SDK, which cannot be had: only the four callbacks
 * that GameCanvas implements.
 */
package billing;

public interface Listener {

	void debugSkip(int id, String name);

	void handleExit(int result, int code, int detail, String message);

	void logDebug(int object, String name);

	void setExitCode(int code);
}
