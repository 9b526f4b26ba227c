/*
 * Declares an empty final class with no members.
 */
package panorama.activity;

public final class EmptyHolder {
}
