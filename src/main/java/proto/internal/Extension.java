/*
 * Declares an empty generic class whose containing type is bounded by protobuf MessageLite.
 */
package proto.internal;

import com.google.protobuf.MessageLite;

public class Extension<ContainingType extends MessageLite, Type> {

}
