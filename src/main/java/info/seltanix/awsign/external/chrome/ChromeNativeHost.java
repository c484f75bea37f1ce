/*
 * Exchanges length-prefixed JSON messages with Chrome over the process's standard input and
 * output. Each read takes a 4-byte length in native byte order followed by the UTF-8 text, and
 * each write sends the same framing. readObject and writeObject add JSON conversion on top,
 * through one shared serializer.
 */
package info.seltanix.awsign.external.chrome;

import fr.valnoren.boot.io.IOStreams;
import fr.valnoren.boot.serialization.JsonSerializer;
import fr.valnoren.boot.serialization.ObjectWriter;
import fr.valnoren.boot.serialization.TextualSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;

/**
 * Ce type gère la communication (envoi/réception de messages au format JSON) avec Chrome via les flux stdin et stdout
 * de l’application AWSign en tant qu’application native autonome (Chrome Native Host).
 */
public final class ChromeNativeHost
{
    private static final TextualSerializer SERIALIZER = new JsonSerializer(false, ObjectWriter.ValueInclusion.NON_EMPTY);

    public String readMessage() throws IOException
    {
        var inputStream = System.in;
        var channel = Channels.newChannel(inputStream);
        var buffer = ByteBuffer.allocate(Integer.BYTES);

        // A channel read may fill only part of the buffer, so it repeats until all four length
        // bytes have arrived. A negative count means stdin has closed.
        while (buffer.hasRemaining())
        {
            if (channel.read(buffer) < 0)
            {
                throw new EOFException("End of the native messaging stream.");
            }
        }

        // The byte order must be set before getInt decodes the value. getInt(0) reads at an
        // absolute index, so no flip is needed after the reads.
        buffer.order(ByteOrder.nativeOrder());

        var length = buffer.getInt(0);

        return IOStreams.readString(inputStream, StandardCharsets.UTF_8, length);
    }

    public <T> T readObject(@NonNull final Class<T> type) throws IOException
    {
        return SERIALIZER.fromString(readMessage(), type);
    }

    public void writeMessage(final String message) throws IOException
    {
        var outputStream = System.out;
        var buffer = ByteBuffer.allocate(Integer.BYTES);
        // The prefix counts UTF-8 bytes, not characters: a message made of "é" alone gives length
        // 2.
        var bytes = message.getBytes(StandardCharsets.UTF_8);

        buffer.order(ByteOrder.nativeOrder()).putInt(bytes.length);
        // Flushing after the prefix and again after the body sends the frame to Chrome at once
        // instead of leaving it in the stream's buffer.
        outputStream.write(buffer.array());
        outputStream.flush();

        outputStream.write(bytes);
        outputStream.flush();
    }

    public void writeObject(@NonNull final Object obj) throws IOException
    {
        this.writeMessage(SERIALIZER.toString(obj));
    }
}
