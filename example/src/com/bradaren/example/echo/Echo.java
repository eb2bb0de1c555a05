/*
 * Hand-written Thrift client and processor for one echo call. Client.echo sends a CALL with the
 * text as field 1 of an args struct, flushes, and then reads one of two things: an EXCEPTION
 * message, which it rethrows, or a REPLY whose field 0 holds the result. Processor.process reads
 * that args struct, calls the wrapped Iface and writes a REPLY with the request's name and
 * sequence id. Both sides share writeStruct and readStruct, so a null string travels as an empty
 * struct and is read back as null.
 */
package com.bradaren.example.echo;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The Thrift service {@code string echo(1: string text)}, written by hand: a CALL message whose
 * args struct holds field 1, answered by a REPLY whose result struct holds field 0.
 */
public class Echo {
    public interface Iface {
        String echo(String text) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {
        public Client(TProtocol prot) {
            super(prot);
        }

        @Override
        public String echo(String text) throws TException {
            // seqid_ is incremented before use, so the first call sends 1, and the Processor
            // copies it into its reply.
            oprot_.writeMessageBegin(new TMessage("echo", TMessageType.CALL, ++seqid_));
            writeStruct(oprot_, (short) 1, text);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            TMessage msg = iprot_.readMessageBegin();
            // An EXCEPTION body is a TApplicationException struct rather than the result struct,
            // so it is read separately, and its message end is consumed before throwing.
            if (msg.type == TMessageType.EXCEPTION) {
                TApplicationException x = new TApplicationException();
                x.read(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            String result = readStruct(iprot_, (short) 0);
            iprot_.readMessageEnd();
            // Null means the reply had no string field 0, which is also what a server returning
            // null sends, because writeStruct leaves the field out.
            if (result == null) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT, "echo failed: unknown result");
            }
            return result;
        }
    }

    public static class Processor implements TProcessor {
        private final Iface iface;

        public Processor(Iface iface) {
            this.iface = iface;
        }

        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            TMessage msg = in.readMessageBegin();
            // The message name is not checked: every incoming message is read as echo, and the
            // text is null when field 1 is absent.
            String text = readStruct(in, (short) 1);
            in.readMessageEnd();

            String result = iface.echo(text);
            out.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
            writeStruct(out, (short) 0, result);
            out.writeMessageEnd();
            out.getTransport().flush();
        }
    }

    static void writeStruct(TProtocol out, short id, String value) throws TException {
        out.writeStructBegin(new TStruct("echo"));
        // Null is encoded by omitting the field, and the struct is still closed with a STOP field.
        if (value != null) {
            out.writeFieldBegin(new TField("text", TType.STRING, id));
            out.writeString(value);
            out.writeFieldEnd();
        }
        out.writeFieldStop();
        out.writeStructEnd();
    }

    static String readStruct(TProtocol in, short id) throws TException {
        String value = null;
        in.readStructBegin();
        // Fields are read until STOP, and any other id or type is skipped. If the wanted field
        // appears twice, the last value wins.
        for (TField f = in.readFieldBegin(); f.type != TType.STOP; f = in.readFieldBegin()) {
            if (f.id == id && f.type == TType.STRING) {
                value = in.readString();
            } else {
                TProtocolUtil.skip(in, f.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return value;
    }
}
