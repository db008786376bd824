package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data: the customer file behind the maker's customer API and the stand-in portal's user
 * accounts. Path from the system property amfscp.customers (default target/standin/customers.csv),
 * seeded from standin/customers.csv on first use.
 */
public class Customers {

	public static synchronized List<String[]> all() {
		try {
			List<String[]> rows = new ArrayList<>();
			for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.trim().split(","));
				}
			}
			return rows;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String[] byLoginId(String loginId) {
		for (String[] row : all()) {
			if (row[2].equals(loginId)) {
				return row;
			}
		}
		return null;
	}

	public static synchronized void setPassword(String loginId, String password) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
			String[] row = line.split(",");
			if (!line.startsWith("#") && row.length > 3 && row[2].equals(loginId)) {
				line = row[0] + "," + row[1] + "," + row[2] + "," + password;
			}
			lines.add(line);
		}
		Files.write(file(), lines, StandardCharsets.UTF_8);
	}

	private static Path file() throws IOException {
		Path path = Paths.get(System.getProperty("amfscp.customers", "target/standin/customers.csv"));
		if (!Files.exists(path)) {
			if (path.toAbsolutePath().getParent() != null) {
				Files.createDirectories(path.toAbsolutePath().getParent());
			}
			try (InputStream in = Customers.class.getResourceAsStream("/standin/customers.csv")) {
				Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return path;
	}
}
