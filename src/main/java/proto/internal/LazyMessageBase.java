/*
 * Declares a generic Parser base whose class initialization calls Bootstrap.initialize.
 */
package proto.internal;

public class LazyMessageBase<MessageType extends MessageLite>
    implements Parser<MessageType> {
  static {
    Bootstrap.initialize();
  }

}
