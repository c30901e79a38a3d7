/*
 * Converts an integer to its TypeA constant, using UNRECOGNIZED for unknown numbers.
 */
package proto.internal;

final class TypeAConverter implements Converter<Integer, Types.TypeA> {

  public Types.TypeA convert(Integer from) {
    Types.TypeA result = Types.TypeA.forNumber(from.intValue());
    return result == null ? Types.TypeA.UNRECOGNIZED : result;
  }

}
