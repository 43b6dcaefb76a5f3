/*
 * Tests App end to end by writing a pingRequests.csv into a fresh temporary folder, running App in
 * a separate JVM there, and reading back pingResults.csv. Each test calls run once, so the
 * TemporaryFolder rule gives each its own files.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // Starts App as a user does, in a private network namespace where 127.0.0.1 answers and
    // 127.0.0.9 is down, and returns the lines of the pingResults.csv it writes.
    private List<String> run(String requests) throws Exception {
        Files.writeString(new File(dir.getRoot(), "pingRequests.csv").toPath(), requests);
        String java = System.getProperty("java.home") + "/bin/java";
        // The java path and class path arrive in the sh script as $0 and $1. exec replaces the
        // shell, so the exit code waited on below is App's own.
        Process p = new ProcessBuilder("unshare", "-n", "sh", "-c",
                "ip link set lo up && ip route add unreachable 127.0.0.9 table local && exec \"$0\" -cp \"$1\" App",
                java, System.getProperty("java.class.path"))
                .directory(dir.getRoot()).inheritIO().start();
        // A nonzero exit, such as unshare failing without privilege, fails the test before any
        // results are read.
        assertEquals(0, p.waitFor());
        return Files.readAllLines(new File(dir.getRoot(), "pingResults.csv").toPath());
    }

    @Test
    public void sweepWritesOneRowPerReachableOrUnreachableHost() throws Exception {
        List<String> lines = run("a,127.0.0.1\nb,localhost\nc,127.0.0.9\nd,nohost.invalid\ne\n");
        assertEquals("device,ip,status", lines.get(0));
        List<String> rows = lines.subList(1, lines.size());
        // Sorting frees the check from the order App writes rows in; only the header's place is
        // fixed.
        Collections.sort(rows);
        // The line e has no address and is expected to give no row, while nohost.invalid uses a
        // reserved name that cannot resolve, so it reads down.
        assertEquals(Arrays.asList("a,127.0.0.1,up", "b,localhost,up", "c,127.0.0.9,down", "d,nohost.invalid,down"), rows);
    }

    @Test
    public void emptyRequestsGiveOnlyTheHeader() throws Exception {
        assertEquals(Arrays.asList("device,ip,status"), run(""));
    }
}
