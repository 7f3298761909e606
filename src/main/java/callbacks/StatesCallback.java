/*
 * Reports whether an operation completed with a true or false result.
 */
package callbacks;

public interface StatesCallback {
    void onComplete(boolean result);
}
