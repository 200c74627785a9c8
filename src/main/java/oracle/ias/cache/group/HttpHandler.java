/*
 * Sends and receives cache packets framed as HTTP-style POST messages over a pair of streams.
 * write sends HttpPacket's header block, the serialized packet, then any file or stream body. read
 * parses a header block, deserializes the packet from exactly Packet-Length bytes, and copies
 * File-Length further bytes into a temp file whose path is set on the packet. Buffers, header map
 * and counters are instance fields reused by every read call.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpHandler {

    /**
     * Chunk size for copying a file or stream body; each loop pass writes at most this many bytes.
     */
    public static int COPY_BUFFER_SIZE = 4096;
    /**
     * Sizes both the receive and header buffers, so a header block must fit in fewer than this
     * many bytes.
     */
    public static int RCV_BUFFER_SIZE = 4096;

    byte[] m_rcv_buf;
    byte[] m_header_buf;
    int m_position;
    int m_header_position;
    int m_bytes_read;
    HashMap m_headers;

    OutputStream m_os;
    InputStream m_is;

    public HttpHandler(InputStream is,
                       OutputStream os) throws IOException, GroupException
    {
        if (os == null || is == null) {
            throw new GroupException(GroupCommunication.EXP_GRP_SOCKETINITFAIL);
        }
        m_os = os;
        m_is = is;
        m_position = 0;
        m_header_position = 0;
        m_rcv_buf = new byte[RCV_BUFFER_SIZE];
        m_header_buf = new byte[RCV_BUFFER_SIZE];
        m_bytes_read = 0;
        m_headers = new HashMap();
    }

    public void write(HttpPacket hp) throws IOException, GroupException
    {
        InputStream fis = null;
        byte[] hp_headers = hp.getHeaders();
        m_os.write(hp_headers, 0, hp_headers.length);
        byte[] p_array = hp.getPacketBuffer();
        m_os.write(p_array, 0, p_array.length);

        // A file takes precedence over an input stream, matching how HttpPacket fills File-Length;
        // the body is copied until end of stream.
        if (hp.hasAttachedFile() || hp.hasInputStream()) {
            if (hp.hasAttachedFile())
                fis = new FileInputStream(hp.getAttachedFile());
            else if (hp.hasInputStream())
                fis = hp.getInputStream();

            byte[] buffered_array = new byte[COPY_BUFFER_SIZE];
            int bytes_read = 0;
            try {
            while (true) {
                if (fis == null) {
                    if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                        GroupCommunication.log("Internal error: InputStream is null");
                    }
                }
                bytes_read = fis.read(buffered_array);
                if (bytes_read == -1) break;
                m_os.write(buffered_array, 0, bytes_read);
            }
            } finally {
            // Only a FileInputStream opened here is closed; a stream supplied by the packet is
            // left open.
            if (hp.hasAttachedFile()) {
                fis.close();
            }
            }
        }
        m_os.flush();
        return;
    }

    public Packet read() throws IOException, GroupException
    {
        Packet p = null;
        m_headers.clear();

        // Bytes are read one at a time so nothing past the blank line is taken from the stream
        // before the body reads.
        m_header_position = 0;
        // read byte by byte until the blank line that ends the headers
        while (m_header_position < m_header_buf.length &&
               (m_header_position < 4 ||
                m_header_buf[m_header_position - 4] != 0x0d ||
                m_header_buf[m_header_position - 3] != 0x0a ||
                m_header_buf[m_header_position - 2] != 0x0d ||
                m_header_buf[m_header_position - 1] != 0x0a)
               ) {
            int b = m_is.read();
            if (b == -1) {
                // End of stream before the header block is complete returns null instead of
                // throwing.
                return null;
            }
            m_header_buf[m_header_position] = (byte)b;
            m_header_position++;
        }

        // Reaching the limit means no blank line appeared within RCV_BUFFER_SIZE bytes, so the
        // stream is rejected.
        if (m_header_position == RCV_BUFFER_SIZE)
            throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM);

        parseHeaders();

        String p_len_str =
            (String)m_headers.get(HttpPacket.s_packet_length_header);
        if (p_len_str != null) {
            int p_len = (new Integer(p_len_str)).intValue();
            byte[] p_array = new byte[p_len];

            m_bytes_read = 0;
            // read may return fewer bytes than asked, so this loops until exactly p_len bytes are
            // in p_array; early end of stream is an error.
            while (m_bytes_read != p_len) {
                int rc = m_is.read(p_array, m_bytes_read, p_len - m_bytes_read);
                if (rc == -1) {
                    throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM);
                }
                m_bytes_read += rc;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(p_array);
            ObjectInputStream ois = new PacketInputStream(bais);

            try {
                p = (Packet)ois.readObject();
            }
            catch (Exception e) {
                throw new GroupException("Can't deserialize the Packet.", e);
            }

            String f_len_str =
                (String)m_headers.get(HttpPacket.s_file_length_header);
            int f_len = 0;
            if (f_len_str != null) {
                f_len = (new Integer(f_len_str)).intValue();
            }
            // A File-Length of zero or an absent header means no body follows, so no temp file is
            // created.
            if (f_len != 0) {
                    String tmp_file =
                        GroupCommunication.getTempFilePath();
                FileOutputStream fos = new FileOutputStream(tmp_file);
                try {
                while (f_len > 0) {
                    // Each read asks for at most the remaining f_len bytes so the next message is
                    // never consumed; e.g. f_len 10000 with a 4096 buffer reads up to 4096, 4096,
                    // then at most 1808.
                    if (f_len >= m_rcv_buf.length) {
                        m_bytes_read = m_is.read(m_rcv_buf);
                    }
                    else {
                        m_bytes_read = m_is.read(m_rcv_buf, 0, f_len);
                    }
                    if (m_bytes_read == -1) {
                        throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM);
                    }
                    f_len -= m_bytes_read;
                    fos.write(m_rcv_buf, 0, m_bytes_read);
                }
                } finally {
                fos.close();
                }
                if (f_len > 0) {
                    throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM);
                }
                // The temp file path is set on the packet only after the whole body is written and
                // the file closed.
                p.setAttachedFileName(tmp_file);
            }
        }
        else {
            if (GroupCommunication.shouldLog(GroupCommunication.DEBUG)) {
                GroupCommunication.log("Packet length header not found.");
            }
            throw new GroupException(GroupCommunication.EXP_GRP_INVALID_STREAM);
        }

        return p;
    }

    private void parseHeaders() throws IOException, GroupException
    {
        int tmpi = m_position;
        byte[] tmpstr = new byte[m_header_position];
        System.arraycopy(m_header_buf, 0, tmpstr, 0, m_header_position);
        String http_headers = new String(tmpstr);
        // Delimiters are the characters CR and LF, so the blank line at the end yields no token
        // and each token is one header line.
        StringTokenizer http_st = new StringTokenizer(http_headers, "\r\n");

        String rl_head = http_st.nextToken();
        // The first line must match the request line exactly; any other method, path or version is
        // rejected.
        if (!rl_head.equals(HttpPacket.s_request_line)) {
            if (GroupCommunication.shouldLog(GroupCommunication.ERROR)) {
                GroupCommunication.log(new StringBuffer("Invalid HTTP request information: ")
                                       .append(rl_head).toString());
            }
            throw new GroupException(GroupCommunication.EXP_GRP_INVALID_HTTP);
        }
        while (http_st.hasMoreTokens()) {
            String s = http_st.nextToken();
            // StringTokenizer treats ": " as a set of delimiter characters, so only the name is
            // taken from it; the value is cut from the line after name plus separator, e.g.
            // "Packet-Length: 123" gives "Packet-Length" and "123".
            StringTokenizer sep_st = new StringTokenizer(s, HttpPacket.s_separator);
            if (sep_st.hasMoreTokens()) {
                String explod_header = sep_st.nextToken();
                String explod_header_value = s.substring(explod_header.length() +
                                                         HttpPacket.s_separator_length);
                // A repeated header name keeps the last value seen.
                m_headers.put(explod_header, explod_header_value);
            }
        }
    }
}
