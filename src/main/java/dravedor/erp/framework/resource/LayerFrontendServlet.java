/*
 * Serves static frontend files over HTTP GET by mapping the request path onto a directory on disk.
 * doGet reads the first path segment as a layer name; for the app, plg and ext layers it also
 * reads further segments naming a solution, plugin or extension. The deployment mode of the
 * matching definition picks either a folder under the Dravedor directory (Source mode) or the
 * definition's own frontend folder. The rest of the path is resolved inside that folder, checked
 * to stay within it, and handed to serveResource. serveResource sets type, length, ETag and
 * Last-Modified headers, applies the conditional-request checks and streams the file bytes.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * LayerFrontendServlet
 * UI层资源接口
 *
 */
public class LayerFrontendServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(LayerFrontendServlet.class);

    /**
     * Formats HTTP dates for the Last-Modified header with English day and month names.
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside
     * synchronized(format).
     */
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        // HTTP dates are expressed in GMT, so the formatter's zone is fixed once when the class
        // loads.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getPathInfo is the part after the servlet mapping, e.g. "/app/crm/js/main.js"; a null or
        // blank value leaves nothing to serve.
        String pathInfo = req.getPathInfo();
        if(StringUtils.isBlank(pathInfo)){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径不允许为空");
            return;
        }
        // Drops the leading "/" so the first segment is the layer name; a path with no further
        // "/", such as "/bf", has no file part and is refused.
        pathInfo = pathInfo.substring(1);
        if(pathInfo.indexOf("/") == -1){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
            return;
        }
        String layerName = pathInfo.substring(0, pathInfo.indexOf("/"));
        LayerDefination layerDefination = null;
        try{
            // Any exception from the lookup is treated like an unknown layer and ends in the 404
            // below.
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
        }catch(Exception ex){
            //ignore
        }
        if(layerDefination == null){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s层", layerName));
            return;
        }

        File frontendDir;
        // The remainder keeps its leading slash, e.g. "/crm/js/main.js"; the branches below strip
        // it before reading the next segment.
        pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        // app paths take the form /app/{solution}/{file}. In Source mode files come from
        // Project/Client/DravedorERP/layers/app/{solution} under the Dravedor directory, otherwise
        // from the solution's frontend folder.
        if("app".equals(layerName)){
            pathInfo = stripLeadingSlash(pathInfo);
            if(pathInfo.indexOf("/") == -1){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            if(solutionDefinition == null){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s应用", solutionName));
                return;
            }
            if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source){
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
            }else{
                frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        }else if("plg".equals(layerName)){
            // plg paths take the form /plg/{solution}/{plugin}/{file}; the solution must exist,
            // but only the plugin's definition decides where files are read from.
            pathInfo = stripLeadingSlash(pathInfo);
            if(pathInfo.indexOf("/") == -1){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            if(solutionDefinition == null){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s应用", solutionName));
                return;
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
            pathInfo = stripLeadingSlash(pathInfo);
            if(pathInfo.indexOf("/") == -1){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            String pluginName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
            if(pluginDefinition == null){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s插件", pluginName));
                return;
            }
            if(pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source){
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", layerName, solutionName, pluginName));
            }else{
                frontendDir = new File(pluginDefinition.getSolutionPluginDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        }else if("ext".equals(layerName)){
            // ext paths take the form /ext/{extension}/{file}; the second segment is looked up as
            // an extension, not as a solution.
            pathInfo = stripLeadingSlash(pathInfo);
            if(pathInfo.indexOf("/") == -1){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionExtensionDefinition extensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            if(extensionDefinition == null){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s扩展", solutionName));
                return;
            }
            if(extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source){
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
            }else{
                frontendDir = new File(extensionDefinition.getSolutionExtensionDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        }else{
            // Any other registered layer maps the whole remainder into its own folder, e.g.
            // /bf/index.html reads index.html there.
            if(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source){
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerName));
            }else {
                frontendDir = new File(layerDefination.getLayerDir(), "frontend");
            }
        }

        // The remaining path still starts with "/", which File(parent, child) joins as a child of
        // frontendDir.
        File resourceFile = new File(frontendDir, pathInfo);
        // Segments such as ".." are normalized before the prefix test, so /bf/../../x resolves
        // outside frontendDir and gets a 404 carrying the original path.
        if(!isWithinDir(frontendDir, resourceFile)){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getPathInfo());
            return;
        }
        // Directories and unreadable files are reported as missing rather than listed or answered
        // with another status.
        if(!Files.exists(resourceFile.toPath())
                || Files.isDirectory(resourceFile.toPath())
                || !Files.isReadable(resourceFile.toPath()))
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getPathInfo());
        }else{
            serveResource(req, resp, resourceFile);
        }
    }

    protected void serveResource(HttpServletRequest request, HttpServletResponse response, File resource) throws java.io.IOException {
        boolean serveContent = true;

        // Identify the content type
        String contentType = getServletContext().getMimeType(resource.getName());
        // The type comes from the servlet container's MIME mapping by file name; with no mapping,
        // no Content-Type header is set.
        if (contentType != null) {
            response.setContentType(contentType);
        }
        long contentLength = resource.length();
        // An empty file sets no length header; lengths too big for int are sent as a string
        // header.
        if (contentLength > 0) {
            if (contentLength < Integer.MAX_VALUE) {
                response.setContentLength((int)contentLength);
            } else {
                // Set the content-length as String to be able to use a long
                response.setHeader("content-length", "" + contentLength);
            }
        }
        // If it is a conditional GET, set the appropriate headers
        String eTag = String.format("T-%s-%s", resource.length(), resource.lastModified());
        // The ETag just built depends only on size and modification time. For example, a 1024-byte
        // file last modified at 5000 ms gives "T-1024-5000", so a rewrite that changes either
        // value no longer matches cached copies.
        long lastModified = resource.lastModified();
        if (serveContent) {
            // Checking If headers
            serveContent = checkIfNoneMatch(request, response, eTag);
            // checkIfModifiedSince runs only when If-None-Match did not already decide. It ignores
            // its own header whenever If-None-Match is present, so ETags take precedence.
            if (serveContent) {
                serveContent = checkIfModifiedSince(request, response, lastModified, eTag);
            }
        }
        // Set the appropriate output headers
        if (serveContent) {
            response.setHeader("ETag", eTag);
            synchronized(format) {
                response.setHeader("Last-Modified", format.format(new Date(lastModified)));
            }
        } else {
            // The check that returned false has already set 304 or sent 412, so no body is
            // written.
            return;
        }

        ServletOutputStream ostream=null;

        try {
            // getOutputStream throws IllegalStateException if getWriter was already used on this
            // response; that case and an IOException both answer 500.
            ostream = response.getOutputStream();
        }catch(IllegalStateException | IOException ex){
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("获取响应输出流错误：%s", request.getPathInfo()));
            return;
        }
        try {
            // setBufferSize throws IllegalStateException once content has been written, so that
            // failure is ignored and the container's buffer is kept.
            response.setBufferSize(2048);
        } catch (IllegalStateException e) {

        }
        // Copy the contents of the file to the output stream
        try (InputStream istream = new FileInputStream(resource)) {
            byte[] bytes = new byte[2048];
            int length=-1;
            // Copies the file in 2048-byte chunks until read returns -1; any read or write
            // IOException answers 500 with the request path.
            while((length = istream.read(bytes)) != -1){
                ostream.write(bytes, 0, length);
            }
        }catch(java.io.IOException ex){
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("响应资源错误：%s", request.getPathInfo()));
        }
    }

    /**
     * Returns true when the body should be sent. "*" matches any resource; otherwise each
     * comma-separated token is trimmed and compared exactly with eTag, so "a, T-1024-5000"
     * matches.
     */
    protected boolean checkIfNoneMatch
            (HttpServletRequest request, HttpServletResponse response, String eTag)
            throws java.io.IOException {

        String headerValue = request.getHeader("If-None-Match");
        if (headerValue != null) {
            boolean conditionSatisfied = false;

            if (!headerValue.equals("*")) {
                StringTokenizer commaTokenizer =
                        new StringTokenizer(headerValue, ",");

                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag))
                        conditionSatisfied = true;
                }
            } else {
                conditionSatisfied = true;
            }

            if (conditionSatisfied) {
                // For GET and HEAD, we should respond with
                // 304 Not Modified.
                // For every other method, 412 Precondition Failed is sent
                // back.
                if ( ("GET".equals(request.getMethod()))
                        || ("HEAD".equals(request.getMethod())) ) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    response.setHeader("ETag", eTag);
                    return false;
                } else {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false only after setting 304. getDateHeader returns -1 when the header is absent and
     * throws IllegalArgumentException when it cannot be parsed, which is treated as no condition.
     */
    private boolean checkIfModifiedSince
            (HttpServletRequest request, HttpServletResponse response, long lastModified, String eTag) {
        try {
            long headerValue = request.getDateHeader("If-Modified-Since");
            if (headerValue != -1 && request.getHeader("If-None-Match") == null) {
                // HTTP dates carry whole seconds while lastModified has milliseconds, hence the
                // 1000 ms slack. A header of 10000 with lastModified 10999 gives 304; with 11000
                // the file is served.
                if (lastModified < headerValue + 1000) {
                    // The entity has not been modified since the date
                    // specified by the client. This is not an error case.
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return false;
                }
            }
        } catch(IllegalArgumentException illegalArgument) {
            return true;
        }
        return true;
    }

    private boolean isWithinDir(File baseDir, File file){
        Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /x/frontend2/a is not counted as inside
        // /x/frontend.
        return filePath.startsWith(basePath);
    }

    private String stripLeadingSlash(String pathInfo){
        // Removes at most one leading slash; "//a" becomes "/a".
        if(pathInfo.startsWith("/")){
            pathInfo = pathInfo.substring(1);
        }
        return pathInfo;
    }
}
