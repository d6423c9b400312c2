/*
 * Builds a temporary workspace for a submitted program and runs a set of command-line tests
 * against it. Either setup method must be called first: it creates a temporary directory with
 * "run" and "src" subdirectories filled from classpath resources, then places the submitted file
 * there, either as scheme.jar or as a Java source that is compiled with javac. runTests then
 * starts each registered ResultsComparer's command as a process in the run directory and hands its
 * captured output to that comparer. The report, run directory, compiled flag and a shrinking
 * per-test time limit are shared across these calls.
 */
package org.valrador.tester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.valrador.system.OutputCapture;

import static java.lang.String.format;
import static java.lang.String.join;
import static java.nio.file.Files.find;
import static org.valrador.system.Directories.createFullPath;
import static org.valrador.system.Directories.createSubdirectory;
import static org.valrador.system.Directories.createTemporary;
import static org.valrador.system.Directories.deleteOnShutdown;

public abstract class TestSet {

    /**
     * Time limits per test run: the limit starts at 24 seconds and is halved after each timeout,
     * never below 6, so 24, 12, 6, 6.
     */
    private final static long MAX_TIMEOUT_SECS = 24, MIN_TIMEOUT_SECS = 6;
    /**
     * Insertion order is kept, so tests run in the order they were added, which matches their
     * "Test NN" numbering.
     */
    private final Set<ResultsComparer> tests = new LinkedHashSet<>();
    private final String tempNamePrefix, resourcesName;
    /**
     * Gates runTests; it stays false until a setup method succeeds.
     */
    private boolean compiled = false;
    private Path runDirectory = null;
    private long timeOutInSeconds = MAX_TIMEOUT_SECS;
    /**
     * Null until a setup method runs createTemporaryDirectory, and nearly every other method
     * writes to it.
     */
    protected Report report = null;

    protected TestSet(String prefix, String resourcesName) {
        // For example, a prefix of "ab" gives a temporary directory name prefix of "ab_dir".
        this.tempNamePrefix = format("%s_dir", prefix);
        this.resourcesName = resourcesName;
    }

    public void add(ResultsComparer comparer) {
        tests.add(comparer);
        // The name comes from the set's size after adding, so the third comparer added becomes
        // "Test 03".
        comparer.setTestName(format("Test %02d", tests.size()));
    }

    public void add(String name, String[] leadingArgs, String... trailingArgs)
    {
        try {
            // A comparer that fails to construct is reported on stderr and left out of the set, so
            // the remaining tests still run.
            add(new ResultsComparer(this, name, leadingArgs, trailingArgs));
        }
        catch (Exception e) {
            System.err.printf("Internal Error; Please report: %s - %s %s%n", e.getMessage(), name, trailingArgs);
        }
    }

    // @throws Exception if anything goes wrong; the caller is responsible for reporting.
    public void setupCompiledJarEnvironment(File file, Report report) throws Exception {
        // The file is copied into the run directory as scheme.jar, the name the test commands use,
        // with no compilation step.
        runDirectory = createSubdirectory(createTemporaryDirectory(report), "run");
        copyResources("run", runDirectory);
        copyLocalSources(file.toPath(), runDirectory.resolve("scheme.jar"));
        compiled = true;
    }

    public void setupEnvironment(File file, Report report) throws Exception {
        // Prepare test environment
        Path tmp = createTemporaryDirectory(report);
        runDirectory = createSubdirectory(tmp, "run");
        Path sourceDirectory = createSubdirectory(tmp, "src");
        copyResources("run", runDirectory);
        copyResources("src", sourceDirectory);
        Path localFile = file.toPath();
        String fileName = localFile.getFileName().toString();
        List<Path> files = new ArrayList<>();
        Path srcPath = null;
        // Walks up to 7 levels below src, keeping directories only so the walk can descend through
        // them; only .java files are collected.
        try (Stream<Path> found = find(
            sourceDirectory, 7
            , (p,a) -> {
                String pName = p.getFileName().toString();
                return a.isDirectory() || pName.endsWith(".java");
            })) {
            for(Iterator<Path> it = found.iterator(); it.hasNext();) {
                Path path = it.next();
                if(Files.isDirectory(path)) { continue; }
                files.add(path);
                // Path.endsWith compares whole name elements, so this matches a file whose last
                // name equals the submitted file's name; if several match, the last one found
                // wins.
                if(path.endsWith(fileName)) {
                    srcPath = path;
                }
            }
        }
        // Without a bundled file of the same name there is nowhere to put the submission, so the
        // whole JVM exits.
        if(srcPath == null) {
            report.testError("Package corrupt: could not find %s", fileName);
            System.exit(1);
        }
        // Overwrites the bundled copy with the submission, which is then compiled together with
        // every other .java file found.
        copyLocalSources(localFile, srcPath);
        compiled = compileSources(sourceDirectory, files, runDirectory);
    }

    private Path createTemporaryDirectory(Report report) throws IOException {
        // The report must be stored before any resource copying, because copyResources and
        // copyLocalSources write to it.
        this.report = report;
        report.stage("Setup", "Initialized");
        Path temporaryDirectory = createTemporary(tempNamePrefix);
        deleteOnShutdown(temporaryDirectory, e -> report.exception("Cleanup failed", e));
        // Keeps the random temporary path out of report output by replacing it with a fixed label.
        report.redact(temporaryDirectory.toString(), "temporary-directory");
        report.info("CREATED %s", temporaryDirectory);
        return temporaryDirectory;
    }

    protected void copyLocalSources(Path source, Path dest) throws Exception {
        Files.copy(source,dest, StandardCopyOption.REPLACE_EXISTING);
        report.info("RECEIVED %s (%d bytes)", source.getFileName(), Files.size(dest));
    }

    /**
     * Static, so it is shared by all instances and created at most once; opening the same jar as a
     * file system a second time throws an exception.
     */
    private static FileSystem fs = null;

    private Path setupResourceFS() throws Exception {
        URI uri = getClass().getResource(resourcesName).toURI();
        boolean isJar = uri.getScheme().equals("jar");

        if(fs == null) {
            fs = isJar ? FileSystems.newFileSystem(
                uri, new HashMap<>()): FileSystems.getDefault();
        }

        // Inside a jar, the resource name is looked up in the zip file system; otherwise the URI
        // maps directly to a default-file-system path.
        return isJar ? fs.getPath(resourcesName) : Paths.get(uri);
    }

    private void copyResources(String resourceDir, Path destDir) throws Exception {
        Path myPath = setupResourceFS().resolve(resourceDir);

        // The depth of the resource directory itself. We will not copy this part.
        int myPathNameCount = myPath.getNameCount();
        report.info("EXTRACTING RESOURCES %s", myPath);
        try (Stream<Path> walk = Files.walk(myPath)) {
            int copied = 0;
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                final Path p = it.next();
                // Files.walk yields the starting directory first; it has no relative part and is
                // skipped.
                if (p.getNameCount() == myPathNameCount) {
                    continue;
                }
                // Strips the leading names: with myPath "/res/run" (2 names) and p
                // "/res/run/lib/a.txt" (4), this gives "lib/a.txt".
                final Path relPathName = p.subpath(myPathNameCount, p.getNameCount());
                // Resolved through a string because relPathName may belong to the zip file system,
                // and resolving a Path from another provider throws.
                final Path destPath = destDir.resolve(relPathName.toString());
                // Files.walk visits a directory before its contents, so the parent folder exists
                // before any file inside it is copied.
                if (Files.isDirectory(p)) {
                    createFullPath(destPath);
                    report.info("CREATED %s", destPath);
                    continue;
                }
                try (InputStream is = Files.newInputStream(p)) {
                    // Without REPLACE_EXISTING an existing target throws, which ends the loop and
                    // leaves the remaining files uncopied.
                    Files.copy(is, destPath); copied++;
                }
            }
            report.info("COPIED %d files", copied);
        }
        catch (Exception ex) {
            // The error is reported but not rethrown, so setup carries on with whatever was
            // copied.
            report.testError("Error while copying resources: %s", ex);
            ex.printStackTrace();
        }
    }

    public String readAll(String name) throws Exception
    {
        // readLines drops line terminators, so each line gets the platform separator back;
        // "a\r\nb" becomes "a", separator, "b", separator.
        return readLines(name).stream()
            .map(l -> format("%s%n", l)).collect(Collectors.joining());
    }

    public List<String> readLines(String name) throws Exception
    {
        // Names are resolved against the run directory, so a setup method must have run first.
        try (BufferedReader in = Files.newBufferedReader(runDirectory.resolve(name))) {
            List<String> result = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                result.add(line);
            }
            return result;
        }
    }

    public void runTests() throws IOException {
        if(!compiled) {
            report.error("Compilation failed; no tests were run");
            return;
        }
        int total = tests.size();
        report.stage("Found", format("%d tests", total));
        for(ResultsComparer comp : tests) {
            try {
                ProcessBuilder pb = new ProcessBuilder(comp.getArgs());
                pb.directory(runDirectory.toFile());
                report.stage(comp.getTestName(), join(" ", pb.command()));
                // Only a test's comparer can ask for stderr to be merged into stdout.
                captureRun(pb, comp, comp.mergeOutAndErr());
            }
            catch (TimedOut timeOut) {
                report.failedProperty(timeOut.getMessage(), comp.getTestName());
            }
        }
        report.total(total);
    }

    /**
     * Unchecked, so it can pass through captureRun and compileSources without being declared, and
     * is caught only in runTests.
     */
    static class TimedOut extends RuntimeException {
        public TimedOut(String s) { super(s); }
    }

    /**
     * Runs javac from the classes directory, writing class files there; the result is what
     * captureRun returns for a run with no comparer.
     */
    protected boolean compileSources(Path src, List<Path> sources, Path classes) {
        List<String> args = new ArrayList<>();
        args.add("javac");
        args.add("-nowarn"); // Only report errors.

        args.add("-d");
        args.add(classes.toFile().getPath());
        for(Path p : sources) args.add(p.toFile().getPath());
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(classes.toFile());
        // The report lists sources relative to src, so "src/a/B.java" appears as " a/B.java".
        report.stage("Compiling", "javac" + toRelativeStrings(src, sources));
        return captureRun(pb, null, false);
    }

    String toRelativeStrings(Path src, List<Path> sources) {
        StringBuilder sb = new StringBuilder();
        for(Path p : sources) {
            sb.append(" ");
            sb.append(src.relativize(p).toString());
        }
        return sb.toString();
    }
    
    private boolean captureRun(ProcessBuilder pb, ResultsComparer resultsComparer, boolean mergeOutAndErr) {
        int exitCode = -1;
        OutputCapture bufferedOutput, bufferedErrors;
        boolean normallyExits;
        try {
            // When merged, stderr goes into the stdout pipe and bufferedErrors receives nothing.
            if(mergeOutAndErr) pb.redirectErrorStream(true);
            Process p = pb.start();
            // If there is no resultsComparer, we don't print out.
            // Error output is reported below instead.
            boolean withLineNumbers = resultsComparer == null;
            // Compiler output is numbered by line and reported below as an error instead.
            bufferedOutput = new OutputCapture(p.getInputStream(), withLineNumbers);
            bufferedErrors = new OutputCapture(p.getErrorStream(), withLineNumbers);
            // Both pipes are drained on separate threads while the process runs, so a process that
            // fills one pipe does not block.
            bufferedOutput.start(); bufferedErrors.start();
            if(resultsComparer == null) {
                // We wait for compilation to finish. There is no time-out
                p.waitFor();
                normallyExits = true;
            }
            else {
                // A test that outlives the limit makes waitFor return false. Killing the process
                // also closes its pipes, so one that has already exited is left alone.
                normallyExits = p.waitFor(timeOutInSeconds, TimeUnit.SECONDS); // If the time is over, kill the process.
                if(!normallyExits) p.destroyForcibly();
            }
            // The captures read on after the process exits, while the pipes still hold output.
            if(p.isAlive()) p.destroyForcibly();
            else { exitCode = p.exitValue(); bufferedOutput.join(); bufferedErrors.join(); }
        }
        catch (IOException | InterruptedException ex) {
            report.exception("Something went wrong", ex);
            return false;
        }
        // Reached only for test runs, because the compile branch always sets normallyExits to
        // true.
        if(normallyExits == false) {
            String msg = format("Program is taking too long (more than %d seconds)", timeOutInSeconds);
            // Decrement time out so that in case of a dead-lock,
            //  the program does not go on for long.
            timeOutInSeconds = Math.max(timeOutInSeconds/2, MIN_TIMEOUT_SECS);
            throw new TimedOut(msg);
        }
        // With merged streams, error output is already part of the stdout capture and is not
        // passed on separately.
        String stdError = !mergeOutAndErr? bufferedErrors.toString(): "";
        // Compiler error output counts as failure unless javac exited with 0; if there is no error
        // output, the final branch returns true whatever the exit code.
        if(resultsComparer == null && !stdError.isEmpty()) {
            report.error(stdError);
            return exitCode == 0;
        }
        else if(resultsComparer != null) {
            // The comparer alone decides whether the test passed, using the captured stdout and
            // any separate stderr.
            return resultsComparer.compareResults(report, bufferedOutput.toString(), stdError);

        }
        else return true;
    }
}
