/*
 * Builds fixtures for layered applications. lifecycleSource writes a class whose registerObjects,
 * initialize and destroy calls append to the system property that log reads. compile turns such
 * sources into classes with the system Java compiler, appDir lays out a solution, plugin or
 * extension directory, and pack and zip turn a directory into a package file. The usual order is
 * appDir, then compile into its binary/classes, then pack if needed. The log is a JVM-wide system
 * property, so a test must clear "layers.log" before it relies on the order recorded there.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * 测试用：生成方案、插件、扩展的目录（类在测试时编译），以及它们的包（zip）
 */
public class LayerFixtures {

	/** 生命周期类把调用记在系统属性layers.log中，形如“tag.registerObjects;” */
	public static String log() {
		// The empty default means log returns "" rather than null before any lifecycle call, so
		// endsWith and contains checks work from the start.
		return System.getProperty("layers.log", "");
	}

	/** 继承base的生命周期类源码；initialize记录被扩展的方案名（扩展）或插件所属方案 */
	public static String lifecycleSource(String className, String base, String tag) {
		int dot = className.lastIndexOf('.');
		// Only subclasses of an extension base also log the extended solution's name after a
		// colon. For example, tag "ext" on solution demo.pkg logs "ext.initialize:demo.pkg;",
		// while other bases log just "src.initialize;".
		String solution = base.endsWith("SolutionExtension") ? "+\":\"+getSolution().getSolutionName()" : "";
		// className must contain a dot: the package is everything before the last dot and the
		// class name is what follows. For example, "demo.src.layers.app.SrcSolution" gives package
		// demo.src.layers.app and class SrcSolution.
		return "package " + className.substring(0, dot) + ";\npublic class " + className.substring(dot + 1) + " extends " + base + " {\n"
				+ " static void log(String s){System.setProperty(\"layers.log\",System.getProperty(\"layers.log\",\"\")+\"" + tag + ".\"+s+\";\");}\n"
				+ " public void registerObjects(){log(\"registerObjects\");}\n"
				+ " public void initialize(){log(\"initialize\"" + solution + ");}\n"
				+ " public void destroy(){log(\"destroy\");}\n}\n";
	}

	/** 编译源码到目录classes，classpath为测试的classpath加上extraClasspath */
	public static void compile(File classes, String extraClasspath, String... sources) throws Exception {
		// Each source is written under its package path in a fresh temporary directory, because
		// the compiler is given file paths rather than strings.
		File src = Files.createTempDirectory("src").toFile();
		File[] files = new File[sources.length];
		for (int i = 0; i < sources.length; i++) {
			// 13 is the length of "public class ", so the name is the first word after it. The
			// source must therefore declare "public class Name " with a following space, as
			// lifecycleSource does.
			String name = sources[i].substring(sources[i].indexOf("public class ") + 13).split(" ")[0];
			// 8 is the length of "package ", so each source must start with its package
			// declaration, which ends at the first semicolon.
			String pkg = sources[i].substring(8, sources[i].indexOf(';'));
			files[i] = new File(src, pkg.replace('.', '/') + "/" + name + ".java");
			FileUtils.writeStringToFile(files[i], sources[i], StandardCharsets.UTF_8);
		}
		classes.mkdirs();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// The test classpath lets the generated classes extend framework bases such as Solution; a
		// null extraClasspath adds nothing.
		String classpath = System.getProperty("java.class.path") + (extraClasspath == null ? "" : File.pathSeparator + extraClasspath);
		String[] args = new String[] { "-d", classes.getPath(), "-cp", classpath };
		String[] all = Arrays.copyOf(args, args.length + files.length);
		for (int i = 0; i < files.length; i++) {
			all[args.length + i] = files[i].getPath();
		}
		// run returns 0 only when compilation succeeded; the null streams leave diagnostics on the
		// process's standard streams.
		if (compiler.run(null, null, null, all) != 0) {
			throw new IllegalStateException("编译失败");
		}
	}

	/** 方案、插件或扩展的目录结构：描述文件、model/got、model/resource、binary/lib、binary/classes */
	public static File appDir(File dir, String descriptorName, String descriptor) throws Exception {
		// The four directories are created even when empty. Existing directories are left as they
		// are.
		for (String sub : new String[] { "model/got", "model/resource", "binary/lib", "binary/classes" }) {
			new File(dir, sub).mkdirs();
		}
		// A null descriptorName yields a directory without a descriptor, which the resolvers are
		// expected to skip.
		if (descriptorName != null) {
			FileUtils.writeStringToFile(new File(dir, descriptorName), descriptor, StandardCharsets.UTF_8);
		}
		return dir;
	}

	/** 把binary/classes打成binary/&lt;jarName&gt;（包部署），再把整个目录压缩为target */
	public static File pack(File dir, String jarName, File target) throws Exception {
		// The classes become a jar inside binary and the classes directory is deleted, so a
		// package carries its code only as binary/<jarName>; compile must therefore run before
		// pack.
		File classes = new File(dir, "binary/classes");
		zip(classes, new File(dir, "binary/" + jarName));
		FileUtils.deleteDirectory(classes);
		return zip(dir, target);
	}

	public static File zip(File dir, File target) throws Exception {
		target.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			for (File file : FileUtils.listFilesAndDirs(dir, org.apache.commons.io.filefilter.TrueFileFilter.TRUE,
					org.apache.commons.io.filefilter.TrueFileFilter.TRUE)) {
				// Entry names are relative to dir, and File.toURI ends existing directories with a
				// slash, so even empty directories are written as directory entries.
				String name = dir.toURI().relativize(file.toURI()).getPath();
				// dir itself relativizes to an empty name and is not written.
				if (name.isEmpty()) {
					continue;
				}
				out.putNextEntry(new ZipEntry(name));
				if (file.isFile()) {
					out.write(FileUtils.readFileToByteArray(file));
				}
				out.closeEntry();
			}
		}
		return target;
	}

	public static String solutionXml(String solutionClass) {
		// Values are inserted as given, so they must not contain XML special characters; the same
		// holds for the two descriptor builders below.
		return "<solution><solutionClass>" + solutionClass + "</solutionClass></solution>";
	}

	public static String extensionXml(String extensionClass) {
		return "<solution-extension><solutionExtensionClass>" + extensionClass + "</solutionExtensionClass></solution-extension>";
	}

	public static String pluginXml(String id, String name, String solutionName, String pluginClass) {
		return "<solution-plugin><id>" + id + "</id><name>" + name + "</name><solutionName>" + solutionName
				+ "</solutionName><solutionPluginClass>" + pluginClass + "</solutionPluginClass></solution-plugin>";
	}
}
