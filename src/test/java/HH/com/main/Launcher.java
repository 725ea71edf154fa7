package HH.com.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric and plays the steps file named by -Dsteps (see README).
 * Not part of `mvn -q test`; the ./run script starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		Harness.start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
			Harness.step(line);
		}
	}
}
