/*
 * Defines a protobuf-lite style message, Envelope, with a nested Record message. Each class
 * answers requests by method index through dispatch, where MethodSwitch picks a case that returns
 * one of five things: a fresh instance, a builder, message info, the shared default instance, or a
 * parser built on first use. Each class builds one default instance and registers it in a static
 * block, and each builder starts from that instance. Record's builder methods forward to private
 * setters on the instance under construction, which store values and mark presence bits in
 * bitField.
 */
package proto.internal;

import java.util.Iterator;

public final class Envelope extends
    GeneratedMessage<Envelope, Envelope.EnvelopeBuilder> implements
    MessageOrBuilder {

    /**
     * Filled in lazily by dispatch case 5. It is volatile so that a thread reading it as non-null
     * also sees the fully constructed parser.
     */
    private static volatile Parser<Envelope> parser;

    /**
     * Declared above the static block because static initializers run in textual order, so it
     * already exists when it is registered.
     */
    private static final Envelope defaultInstance = new Envelope();

    private Header header;

    private Record record;

    private int count;

    private int bitField;

    static {
        GeneratedMessage.registerDefaultInstance(Envelope.class, defaultInstance);
    }

    private Envelope() {
    }

    public static final class EnvelopeBuilder extends
        GeneratedMessage.Builder<Envelope, EnvelopeBuilder> implements MessageOrBuilder {
        /**
         * Private, so in this code builders come only from dispatch case 2, each one starting from
         * the shared default instance.
         */
        private EnvelopeBuilder() {
            super(defaultInstance);
        }


    }

    @Override
    protected final Object dispatch(int method, Object arg0, Object arg1) {
        // MethodSwitch maps the requested method index to one of the cases below
        switch (MethodSwitch.cases[method - 1]) {
            // A new, separate instance, as opposed to the shared default returned by case 4.
            case 1:
                return new Envelope();
            case 2:
                return new EnvelopeBuilder();
            case 3: {
                Object[] info = new Object[]{"", "", "", "",};
                String info2 = "";
                return GeneratedMessage.newMessageInfo(defaultInstance,
                    info2, info
                );
            }
            case 4:
                return defaultInstance;
            case 5:
                // Double-checked locking: the lock-free read handles the common case once the
                // parser exists, and the lock is taken only while it is still null.
                Parser parser = Envelope.parser;
                if (parser == null) {
                    synchronized (Envelope.class) {
                        // Read again under the lock, because another thread may have created and
                        // stored a parser between the first check and this point. Without this
                        // re-read, a second parser could overwrite the first.
                        parser = Envelope.parser;
                        if (parser == null) {
                            parser = new GeneratedMessage.DefaultParser<>(defaultInstance);
                            Envelope.parser = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Record extends
        GeneratedMessage<Record, Record.RecordBuilder> implements
        MessageOrBuilder {

        private Metadata metadata;

        private int count;


        /**
         * Starts as the list returned by emptyProtobufList. setTypeA swaps in a mutable copy
         * before the first append, and typeB follows the same pattern.
         */
        private ProtobufList typeA = emptyProtobufList();


        private ProtobufList typeB = emptyProtobufList();


        private boolean flag;


        private boolean extraFlag;


        private Attributes attributes;


        /**
         * Presence bits, set only by the setters: 1 for count, 4 for flag, 8 for metadata and 16
         * for attributes. The shown code only ORs bits in and never clears them.
         */
        private int bitField;


        private Record() {
        }

        private void setMetadata(Metadata value) {
            // Throws NullPointerException on a null value before the field or the bit changes, so
            // a rejected call leaves the record as it was.
            value.getClass();
            this.metadata = value;
            bitField |= 8;
        }

        private void setCount(Count count) {
            // A null count fails at value() before bit 1 is set.
            this.count = count.value();
            bitField |= 1;
        }

        private void setTypeA(Iterable<? extends Types.TypeA> it) {
            // A list that is not mutable, such as the initial empty one, is replaced by a mutable
            // copy before anything is added.
            if (!this.typeA.isMutable()) {
                this.typeA = GeneratedMessage.mutableCopy(this.typeA);
            }
            // Appends rather than replaces, so calls with [x] and then [y] leave both numbers in
            // the list. Each element is stored as its integer value().
            Iterator<? extends Types.TypeA> it2 = it.iterator();
            while (it2.hasNext()) {
                this.typeA.addInt((it2.next()).value());
            }
        }

        private void setTypeB(Iterable<? extends Types.TypeB> it) {
            if (!this.typeB.isMutable()) {
                this.typeB = GeneratedMessage.mutableCopy(this.typeB);
            }
            Iterator<? extends Types.TypeB> it2 = it.iterator();
            while (it2.hasNext()) {
                this.typeB.addInt((it2.next()).value());
            }
        }

        private void setFlag(boolean value) {
            bitField |= 4;
            this.flag = value;
        }

        private void setAttributes(Attributes attributes2) {
            attributes2.getClass();
            this.attributes = attributes2;
            this.bitField |= 16;
        }


        public static RecordBuilder newBuilder() {
            // The cast holds only if createBuilder on the default instance yields a RecordBuilder.
            return (RecordBuilder) defaultInstance.createBuilder();
        }

        public static final class RecordBuilder extends
            GeneratedMessage.Builder<Record, RecordBuilder> implements MessageOrBuilder {
            private RecordBuilder() {
                super(defaultInstance);
            }

            public final RecordBuilder setAttributes(Attributes attributes) {
                // After a build, copyOnWrite runs before the next change. Clearing isBuilt means
                // the following setters in the same chain skip it, so it runs once per build.
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setAttributes(attributes);
                return this;
            }

            public final RecordBuilder setMetadata(Metadata metadata) {
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setMetadata(metadata);
                return this;
            }

            public final RecordBuilder setCount(Count count) {
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setCount(count);
                return this;
            }

            public final RecordBuilder setTypeA(Iterable<? extends Types.TypeA> values) {
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setTypeA(values);
                return this;
            }

            public final RecordBuilder setTypeB(Iterable<? extends Types.TypeB> values) {
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setTypeB(values);
                return this;
            }

            public final RecordBuilder setFlag(boolean value) {
                if (isBuilt) {
                    copyOnWrite();
                    isBuilt = false;
                }
                ((Record) instance).setFlag(value);
                return this;
            }
        }

        @Override
        protected final Object dispatch(int method, Object arg0, Object arg1) {
            switch (MethodSwitch.cases[method - 1]) {
                case 1:
                    return new Record();
                case 2:
                    return new RecordBuilder();
                case 3: {
                    Object[] info = new Object[]{"", "", Count.descriptor(), "", "", "", "", "", Types.TypeA.descriptor(), "", Types.TypeB.descriptor(),};
                    String info2 = "";
                    return GeneratedMessage.newMessageInfo(defaultInstance,
                        info2, info
                    );
                }
                case 4:
                    return defaultInstance;
                case 5:
                    Parser parser = Record.parser;
                    if (parser == null) {
                        synchronized (Record.class) {
                            parser = Record.parser;
                            if (parser == null) {
                                parser = new GeneratedMessage.DefaultParser<>(defaultInstance);
                                Record.parser = parser;
                            }
                        }
                    }
                    return parser;
                case 6:
                    return (byte) 1;
                case 7:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Maps stored integers back to TypeA constants; TypeAConverter turns unknown numbers into
         * UNRECOGNIZED.
         */
        private static final Converter<Integer, Types.TypeA> typeAConverter = new TypeAConverter();
        private static final Converter<Integer, Types.TypeB> typeBConverter = new TypeBConverter();
        /**
         * Created after the converters and before the static block registers it. Moving it below
         * that block would register null.
         */
        private static final Record defaultInstance = new Record();
        private static volatile Parser<Record> parser;

        static {
            GeneratedMessage.registerDefaultInstance(Record.class, defaultInstance);
        }

    }

}
