/*
 * Compiles one Java source string entirely in memory with javax.tools and loads the result.
 * compileWithClasspath wraps the source in a string-backed file object and routes every class file
 * the compiler writes into a map of byte streams keyed by class name. It builds the -classpath
 * option with buildClassPath from the given paths, the JVM class path and the file URLs of the
 * loaders. On success it hands the same map and the ordered loader list to CompiledClassLoader,
 * which defines classes from the map on demand and passes other names to the loaders.
 */
package com.alibaba.apm.scenario;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles generated handler source in memory with the JDK's compiler and loads the result.
 */
public class RuntimeJavaCompiler {

    /**
     * Compiles the source on a class path of classPaths plus what the running JVM and the given
     * loaders hold. The returned loader defines the compiled classes and finds every other class
     * through parent, then child, then the loaders of the list. A compile error is thrown with the
     * compiler's messages.
     */
    public static ClassLoader compileWithClasspath(String fullClassName, final String sourceCode, ClassLoader parent,
                                                   ClassLoader child, String classPaths, List<ClassLoader> classLoaderList)
            throws Exception {
        // Null when the running JVM has no compiler, as with a plain JRE.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler in this JVM, can't compile " + fullClassName);
        }

        // This order is the search order CompiledClassLoader uses later and the order in which
        // buildClassPath walks the loaders; a null parent or child is dropped.
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        for (ClassLoader loader : Arrays.asList(parent, child)) {
            if (loader != null) {
                loaders.add(loader);
            }
        }
        if (classLoaderList != null) {
            loaders.addAll(classLoaderList);
        }

        // Filled during call() with one entry per class file the compiler emits, so a source with
        // nested classes gives several entries, such as Outer and Outer$Inner. The map is passed
        // on without a copy, and the returned loader reads it later.
        final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager standardFileManager = compiler.getStandardFileManager(diagnostics, null, null);
        JavaFileManager fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standardFileManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String className,
                                                       JavaFileObject.Kind kind, FileObject sibling) {
                // The URI only names the object; the bytes go to the stream below, so no class
                // file is written to disk. A second open for the same class replaces the earlier
                // stream.
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(className, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + fullClassName.replace('.', '/')
                + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return sourceCode;
            }
        };

        // -proc:none skips annotation processing and -nowarn drops warnings, which leaves the
        // message below mostly errors.
        List<String> options = Arrays.asList("-classpath", buildClassPath(classPaths, loaders), "-proc:none", "-nowarn");
        boolean success;
        try {
            success = compiler.getTask(null, fileManager, diagnostics, options, null,
                    Collections.singletonList(source)).call();
        } finally {
            // Closing in finally releases the standard file manager even if the task throws.
            fileManager.close();
        }
        if (!success) {
            // Each diagnostic goes on its own line after the class name.
            StringBuilder sb = new StringBuilder("Fail to compile " + fullClassName + ":");
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                sb.append('\n').append(diagnostic);
            }
            throw new IllegalStateException(sb.toString());
        }
        return new CompiledClassLoader(classes, loaders);
    }

    /**
     * classPaths, then java.class.path, then the URLs of each given loader and of its parents.
     */
    private static String buildClassPath(String classPaths, List<ClassLoader> loaders) throws Exception {
        // LinkedHashSet keeps first-seen order and drops repeats: classPaths a.jar:b.jar and
        // java.class.path b.jar:c.jar give a.jar:b.jar:c.jar: on Unix, trailing separator
        // included.
        Set<String> entries = new LinkedHashSet<String>();
        for (String paths : Arrays.asList(classPaths, System.getProperty("java.class.path"))) {
            if (paths != null) {
                for (String entry : paths.split(File.pathSeparator)) {
                    // Skips the empty entries that doubled or trailing separators leave.
                    if (!entry.isEmpty()) {
                        entries.add(entry);
                    }
                }
            }
        }
        for (ClassLoader loader : loaders) {
            // Walks each loader's parent chain to the top; loaders that are not URLClassLoader add
            // nothing, and only file: URLs count. toURI turns escaped forms such as %20 back into
            // plain path characters.
            for (ClassLoader one = loader; one != null; one = one.getParent()) {
                if (one instanceof URLClassLoader) {
                    for (URL url : ((URLClassLoader) one).getURLs()) {
                        if ("file".equals(url.getProtocol())) {
                            entries.add(new File(url.toURI()).getPath());
                        }
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            sb.append(entry).append(File.pathSeparator);
        }
        return sb.toString();
    }

    /**
     * Its parent is null, so loadClass asks the bootstrap loader first. JDK core classes therefore
     * win, while a compiled class wins over any same-named class in the given loaders.
     */
    private static class CompiledClassLoader extends ClassLoader {

        private final Map<String, ByteArrayOutputStream> classes;
        private final List<ClassLoader> loaders;

        CompiledClassLoader(Map<String, ByteArrayOutputStream> classes, List<ClassLoader> loaders) {
            super(null);
            this.classes = classes;
            this.loaders = loaders;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Reached only after the bootstrap lookup fails; ClassLoader.loadClass caches what
            // this defines, so a compiled name is normally defined once.
            ByteArrayOutputStream compiled = classes.get(name);
            if (compiled != null) {
                byte[] bytes = compiled.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
            // The first loader that finds the name wins, in parent, child, list order; the class
            // comes back as that loader defined it and is not defined again here.
            for (ClassLoader loader : loaders) {
                try {
                    return loader.loadClass(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            throw new ClassNotFoundException(name);
        }
    }
}
