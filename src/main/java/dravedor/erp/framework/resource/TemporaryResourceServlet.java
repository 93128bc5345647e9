/*
 * Serves files from the framework temporary directory for GET requests by resolving the request
 * path info to a file under that directory. A request without a session passes only when its path
 * fully matches one of the regexes in temporaryPublicReadPaths, which ResourceUtils adds to. The
 * file must resolve inside the temporary directory and be an existing regular file. After that,
 * the header and streaming steps match ResourceServlet, but bytes are read straight from disk.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class TemporaryResourceServlet extends HttpServlet {
    /** 时间格式化 */
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /** 【临时】允许无需登录即可获取的资源路径列表（正则语法） */
    static List<String> temporaryPublicReadPaths = new ArrayList<>();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        serveTemporaryResource(request, response, true);
    }

    /** 判断文件是否位于指定目录之内 */
    private static boolean isInside(File baseDir, File file) throws IOException {
        // Both paths are canonicalized before comparing, so ".." segments and symbolic links are
        // resolved first. Path.startsWith compares whole name elements, so a base "t/a" does not
        // contain "t/ab".
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    @SuppressWarnings("resource")
    private void serveTemporaryResource(HttpServletRequest request, HttpServletResponse response, boolean content)
            throws IOException, ServletException {
        boolean serveContent = content;
        String path = request.getPathInfo();
        if (StringUtils.isBlank(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("资源文件路径错误：%s", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        // This is the same anonymous rule as the permanent servlet, but it uses its own list: a
        // registered "/export/.*" admits "/export/r.xlsx" without a session.
        if (UserSession.current() == null
                && (temporaryPublicReadPaths == null || temporaryPublicReadPaths.stream().filter(pathPolicy -> path.matches(pathPolicy)).count() == 0)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    String.format("资源文件%s不支持匿名访问", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        // Path info begins with a slash, but File(parent, child) still joins it beneath the
        // temporary directory instead of treating it as absolute.
        File resourceFile = new File(FrameworkEnvironment.getTmpDir(), path);
        File baseDir = new File(FrameworkEnvironment.getTmpDir(), "");
        // Containment is checked first, so a path that leads out of the directory gets the same
        // 404 as a missing file, and directories are rejected as well.
        if (!isInside(baseDir, resourceFile) || !resourceFile.exists() || !resourceFile.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("资源文件%s不存在", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        String contentType = getServletContext().getMimeType(resourceFile.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        long contentLength = resourceFile.length();
        // An empty file still gets its headers but no body. A file of Integer.MAX_VALUE bytes or
        // more has its length sent as a header string.
        if (contentLength > 0) {
            if (contentLength < Integer.MAX_VALUE) {
                response.setContentLength((int) contentLength);
            } else {
                // Set the content-length as String to be able to use a long
                response.setHeader("content-length", "" + contentLength);
            }
        } else {
            // 长度为0则无需服务内容
            serveContent = false;
        }
        // The tag is built from length and modification time in the same "T-size-time" shape that
        // ResourceServlet uses.
        response.setHeader("ETag", String.format("T-%s-%s", resourceFile.length(), resourceFile.lastModified()));
        synchronized (format) {
            response.setHeader("Last-Modified", format.format(new Date(resourceFile.lastModified())));
        }
        ServletOutputStream ostream = null;
        PrintWriter writer = null;
        if (serveContent) {
            // Trying to retrieve the servlet output stream
            try {
                // If a writer was already taken on this response, text-like or untyped files fall
                // back to it, and other types rethrow.
                ostream = response.getOutputStream();
            } catch (IllegalStateException e) {
                // If it fails, we try to get a Writer instead if we're trying to serve a text file
                if (contentType == null
                        || contentType.startsWith("text")
                        || contentType.endsWith("xml")
                        || contentType.contains("/javascript")) {
                    writer = response.getWriter();
                } else {
                    throw e;
                }
            }
            // Copy the input stream to our output stream (if requested)
            try {
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Silent catch
            }
            // The file stream is closed by try-with-resources even when writing to the client
            // fails partway.
            try (InputStream istream = new FileInputStream(resourceFile)) {
                if (ostream != null) {
                    byte[] bytes = new byte[2048];
                    int length = -1;
                    while ((length = istream.read(bytes)) != -1) {
                        ostream.write(bytes, 0, length);
                    }
                } else if (writer != null) {
                    // Bytes are decoded with the platform default charset and then re-encoded by
                    // the writer using the response's character encoding.
                    InputStreamReader reader = new InputStreamReader(istream);
                    char[] buffer = new char[2048];
                    int length = buffer.length;
                    while ((length = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, length);
                    }
                }
            }
        }
    }
}
