/*
 * Prepares a Packet for HttpHandler.write by serializing it once at construction and recording the
 * sizes of its attached file or input stream. getHeaders turns those sizes into the header block
 * that HttpHandler.read parses, and getters expose the serialized bytes and the body source.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

public class HttpPacket {

    Packet m_packet;
    File m_attachedFile;
    InputStream m_input_stream;
    byte[] m_packet_buf;

    /**
     * Sizes in bytes; zero means that body part is absent, which getHeaders uses to choose between
     * file and stream.
     */
    long m_packet_size = 0;
    long m_file_size = 0;
    long m_stream_size = 0;

    public static final String s_crlf = new String("\r\n");
    public static final String s_separator = new String(": ");
    /**
     * Must equal the length of s_separator; the reader uses it to cut each header value out of its
     * line.
     */
    public static final int s_separator_length = 2;

    public static final String s_request_line =
        new String("POST /cache HTTP/1.1");
    public static final String s_version_header = new String("Version");
    public static final String s_content_length_header = new String("Content-Length");
    public static final String s_packet_length_header = new String("Packet-Length");
    public static final String s_file_length_header = new String("File-Length");

    public HttpPacket(Packet p) throws IOException
    {
        m_packet = p;
        String tmp_file = p.getAttachedFileName();
        if (tmp_file != null) {
            m_attachedFile = new File(tmp_file);
        }
        else {
            m_attachedFile = null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(0);
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // The packet is serialized here, so later changes to it do not reach m_packet_buf or
        // m_packet_size.
        oos.writeObject(p);
        m_packet_buf = bos.toByteArray();
        m_packet_size = m_packet_buf.length;

        if (m_attachedFile != null) {
            // The file length is read once here; HttpHandler.write later copies whatever the file
            // holds until end of file.
            m_file_size = m_attachedFile.length();
        }

        m_input_stream = p.getInputStream();
        m_stream_size = p.getStreamSize();
    }

    public byte[] getPacketBuffer()
    {
        return m_packet_buf;
    }

    public Packet getPacket()
    {
        return m_packet;
    }

    public boolean hasAttachedFile()
    {
        if (m_attachedFile != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public File getAttachedFile()
    {
        return m_attachedFile;
    }

    public boolean hasInputStream()
    {
        if (m_input_stream != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public InputStream getInputStream()
    {
        return m_input_stream;
    }

    public long getStreamSize()
    {
        return m_stream_size;
    }

    public byte[] getHeaders()
    {
        StringBuffer headers = new StringBuffer(s_request_line);
        headers.append(s_crlf);
        headers.append(s_version_header); headers.append(s_separator);
        headers.append(GroupCommunication.getVersion()); headers.append(s_crlf);
        headers.append(s_content_length_header); headers.append(s_separator);

        // A non-empty file takes precedence over a stream; e.g. a 200-byte packet with a 1000-byte
        // file gives Content-Length 1200, Packet-Length 200 and File-Length 1000.
        if (m_file_size != 0) {
            headers.append(m_packet_size + m_file_size);
        }
        else if (m_stream_size != 0) {
            headers.append(m_packet_size + m_stream_size);
        }
        else {
            headers.append(m_packet_size);
        }
        headers.append(s_crlf);

        headers.append(s_packet_length_header); headers.append(s_separator);
        headers.append(m_packet_size);
        headers.append(s_crlf);

        headers.append(s_file_length_header); headers.append(s_separator);
        if (m_file_size != 0) {
            headers.append(m_file_size);
        }
        else if (m_stream_size != 0) {
            headers.append(m_stream_size);
        }
        else {
            headers.append(0);
        }

        // The second CRLF forms the blank line that HttpHandler.read scans for to end the header
        // block.
        headers.append(s_crlf);
        headers.append(s_crlf);

        // getBytes uses the platform default charset.
        return headers.toString().getBytes();
    }
}
