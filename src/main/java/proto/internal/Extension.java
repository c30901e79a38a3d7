package proto.internal;

public class Extension<ContainingType extends MessageLite, Type> {

}
