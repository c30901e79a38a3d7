/*
 * Declares an empty package-private final class with no members.
 */
package proto.internal;

final class EmptyHolder {
}
