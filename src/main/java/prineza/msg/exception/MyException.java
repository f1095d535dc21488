/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package prineza.msg.exception;

public class MyException extends Exception {

    public MyException(String message) {
        // The message is returned by getMessage().
        super(message);
    }
}
