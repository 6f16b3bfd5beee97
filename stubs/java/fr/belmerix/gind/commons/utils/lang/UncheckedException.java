// Stand-in for the platform's UncheckedException: wraps a checked exception into an unchecked one.
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    public UncheckedException(Throwable cause) {
        super(cause);
    }
}
