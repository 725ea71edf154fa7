package HH.com.main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program under Robolectric and plays the steps file named by -Dsteps (see README).
 * Not part of `mvn -q test`; the ./run script starts it. As the phone keeps the app's data,
 * the program's database is kept in target/data between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static final File KEPT = new File("target/data/HH");

	@Test
	public void run() throws Exception {
		File database = RuntimeEnvironment.getApplication().getDatabasePath("HH");
		if (KEPT.exists()) {
			database.getParentFile().mkdirs();
			Files.copy(KEPT.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Harness.start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
			Harness.step(line);
		}
		if (database.exists()) {
			KEPT.getParentFile().mkdirs();
			Files.copy(database.toPath(), KEPT.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
