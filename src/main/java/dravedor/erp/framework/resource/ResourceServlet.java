/*
 * Serves stored resources over HTTP by reading them through the ResourceManager from
 * ObjectContainer, and answers a JSON list of a folder's direct children on "/list". GET and POST
 * both go through doGet, which sends "/list" to listResources and every other path to
 * serveResource. HEAD reuses serveResource but writes only headers unless the request is an
 * include. serveResource checks the path, then the login-or-public rule, then existence, and only
 * then sets type, length, ETag and Last-Modified before streaming. Two pieces of static state are
 * shared: the public path regex list filled by addPublicReadPath, and one date formatter locked
 * around each use.
 */
package dravedor.erp.framework.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 核心资源Servlet
 * 
 */
public class ResourceServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ResourceServlet.class);
    /** 时间格式化 */
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        // HTTP dates are written in GMT, so the shared formatter is fixed to that zone once at
        // class load instead of using the server's local zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /** 允许无需登录即可获取的资源路径列表 */
    private static List<String> publicReadPaths = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------------------- protected methods
    /** 获取资源项 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only the exact path info "/list" reaches the listing; "/list/a" or a null path info
        // falls through to serveResource, where a blank path gets a 404.
        if ("/list".equals(request.getPathInfo())) {
            listResources(request, response);
            return;
        }
        serveResource(request, response, true);
    }

    /** 获取资源项 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }

    /** 获取资源信息 */
    protected void doHead(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // A plain HEAD gets headers only; when reached through an include dispatch, the body is
        // written as well.
        boolean serveContent = DispatcherType.INCLUDE.equals(request.getDispatcherType());
        serveResource(request, response, serveContent);
    }

    // ---------------------------------------------------------------------------------------------------------- private methods
    /** 获取资源项 */
    @SuppressWarnings("resource")
    private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content)
            throws IOException, ServletException {
        String path = request.getPathInfo();
        boolean serveContent = content;
        if (StringUtils.isBlank(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("资源文件路径错误：%s", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        // Logged-in users skip this check. An anonymous path passes only if it fully matches a
        // registered regex, since String.matches anchors both ends: "/public/.*" admits
        // "/public/a.png" but not "/public".
        if (UserSession.current() == null
                && (publicReadPaths == null || publicReadPaths.stream().filter(pathPolicy -> path.matches(pathPolicy)).count() == 0)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    String.format("资源文件%s不支持匿名访问", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
        // Existence is tested first so that a missing path gets a 404 before listItems is called
        // on it.
        if (!resourceManager.exists(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("资源文件%s不存在", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        Collection<ResourceItem> listItems = resourceManager.listItems(path, false);
        if (listItems.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    String.format("资源文件%s不存在", request.getRequestURI().substring(request.getContextPath().length())));
            return;
        }
        // The listing was just shown to be non-empty, so get() cannot fail here; the first item
        // returned is the one served.
        ResourceItem resourceItem = listItems.stream().findFirst().get();
        // The container maps the item name's extension to a type; when there is no mapping, no
        // Content-Type is set, and the writer fallback below still accepts the item.
        String contentType = getServletContext().getMimeType(resourceItem.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        long contentLength = resourceItem.size();
        if (contentLength > 0) {
            // Lengths below Integer.MAX_VALUE fit setContentLength; a larger one, e.g. 3000000000
            // bytes, goes out as a header string to keep the long value.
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
        // Size and modification time are joined, so a 1024-byte item with lastModified 5000 gives
        // "T-1024-5000", and a change to either value changes the tag.
        response.setHeader("ETag", String.format("T-%s-%s", resourceItem.size(), resourceItem.lastModified()));
        // SimpleDateFormat holds mutable state and this instance is shared by all requests, so
        // each format call is serialized on the formatter.
        synchronized (format) {
            response.setHeader("Last-Modified", format.format(new Date(resourceItem.lastModified())));
        }
        ServletOutputStream ostream = null;
        PrintWriter writer = null;
        if (serveContent) {
            // Trying to retrieve the servlet output stream
            try {
                // The container throws IllegalStateException here if getWriter was already used on
                // this response, for example by an including page.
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
                // The buffer cannot be resized once content has been written, so that failure is
                // ignored and the current buffer is kept.
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Silent catch
            }
            try (InputStream istream = resourceManager.getItemStream(resourceItem.getPath())) {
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

    /** 列出指定资源路径下的资源列表，如果是文件夹则列出文件夹下的一级子项（仅限文件夹下的一级子项，不递归包含目录） */
    private void listResources(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        JSONObject resultJson = new JSONObject();
        resultJson.put("errcode", 0);
        resultJson.put("errmsg", "");
        // The listing needs a logged-in session, and public read paths do not apply. Failures are
        // reported only through errcode and errmsg, while the HTTP status is left unchanged.
        if (UserSession.current() == null) {
            resultJson.put("errcode", HttpServletResponse.SC_FORBIDDEN);
            resultJson.put("errmsg", "获取资源列表失败：当前请求未登录");
        } else {
            String resourcePath = request.getParameter("path");
            if (StringUtils.isBlank(resourcePath)) {
                resultJson.put("errcode", HttpServletResponse.SC_NOT_FOUND);
                resultJson.put("errmsg", "获取资源列表失败：资源路径为空");
            } else {
                JSONArray resourceArrays = new JSONArray();
                // Only names go into data, and only direct children are listed because recursive
                // is false.
                ObjectContainer.getInstance(ResourceManager.class).listItems(resourcePath, false)
                        .forEach(resourceItem -> resourceArrays.add(resourceItem.getName()));
                resultJson.put("data", resourceArrays);
            }
        }
        response.setContentType("application/json;charset=utf-8");
        ServletOutputStream ostream = response.getOutputStream();
        // The body is encoded as UTF-8 to match the charset declared above.
        ostream.write(resultJson.toJSONString().getBytes("UTF-8"));
        ostream.flush();
    }

    // ---------------------------------------------------------------------------------------------------------- package-level methods
    /** 添加可公开只读的资源路径：允许无需登录即可获取的资源路径 */
    static synchronized void addPublicReadPath(String path) {
        // Blank and exactly duplicated entries are skipped. The lock keeps concurrent
        // registrations from interleaving on the shared list. Each entry is a regex that
        // serveResource matches against the whole path.
        if (StringUtils.isBlank(path) || publicReadPaths.contains(path)) {
            return;
        }
        publicReadPaths.add(path);
    }
}
