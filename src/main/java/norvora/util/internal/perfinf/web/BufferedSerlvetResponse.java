package norvora.util.internal.perfinf.web;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Buffered servlet response that allows the later inspection of the response. For
 * inspectability reasons the class buffers the content of the servlet response. The
 * buffering is performed on the fly as long as the content is written is in the stream.
 * The buffer is created on demand, if the servlet writes to the response's {@link #getWriter()}
 * a {@link CharArrayWriter} is created otherwise, if {@link #getOutputStream()} is the method used,
 * then a {@link ByteArrayOutputStream} is created.
 * <br>
 * CAUTION: the size of the buffer is not checked, so a very large response may
 * cause the JVM to run out of memory.
 */
public class BufferedSerlvetResponse extends HttpServletResponseWrapper {

  private final static Logger log = Logger.getLogger(BufferedSerlvetResponse.class.getName()); //$NON-NLS-1$
  
  // the response writer
  private PrintWriter writer;
  
  // the buffer for character data
  private CharArrayWriter bufferChars;
  
  // the buffer for binary data
  private ByteArrayOutputStream bufferBin;
  
  // the response output stream
  private ServletOutputStream outStream;
  


  /**
   * Constructor for HttpServletResponseWrapper.
   * @param response the wrapped response
   * @throws IOException declared for subclasses; not thrown here
   */
  public BufferedSerlvetResponse(HttpServletResponse response) throws IOException {
    // Nothing written through this wrapper reaches the wrapped response. Content reaches the
    // client only if the caller writes getContent there itself.
    super(response);
  }
  
  

  /**
   * The length of the buffered body is not that of the content finally written, so it does not
   * reach the wrapped response.
   */
  @Override
  public void setContentLength(int len) {
  }

  @Override
  public PrintWriter getWriter() throws IOException {    
    // The buffer is created once, and repeated calls return the same writer. Calling both
    // getWriter and getOutputStream does not throw here; each creates its own buffer.
    if (writer == null) {
      bufferChars = new CharArrayWriter();
      writer = new PrintWriter(bufferChars);
    }
    
    return writer;
  }
  
  
  

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if (outStream == null) {
      bufferBin = new ByteArrayOutputStream();
      // Only the single-byte write is overridden. Inherited bulk writes reach the buffer through
      // it one byte at a time.
      outStream = new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          bufferBin.write(b);
        }
      };
    }
    
    return outStream;
  }
  
  
  
  /**
   * Providing the entire content of the servlet response whether it's binary or character data.
   * If the content is binary the characters will be obtained using the character encoding of the response.
   * The return content can be <i>null</i> if the servlet for some reason didn't call
   * {@link #getWriter()} or {@link #getOutputStream()}, or if the binary content could not be decoded.
   * @return the content
   */
  public String getContent() {
    // Character data takes precedence whenever getWriter was called, even if bytes were also
    // written to the stream.
    if (bufferChars != null)
      return bufferChars.toString();
    else if (bufferBin != null)
      try {
        // Bytes are decoded with the response encoding, which the servlet API reports as
        // ISO-8859-1 when none was set.
        return bufferBin.toString(getCharacterEncoding());
      } catch (UnsupportedEncodingException e) {
        log.warning("The binary data could not be converted to string using the encoding specified in the response"); //$NON-NLS-1$
        return null;
      }
    else 
      return null;
  }
}
