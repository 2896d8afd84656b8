/*
 * An unchecked exception that adds no message or fields.
 */
package unnamed;

public final class UnknownErrorException extends RuntimeException {
}
