package ru.ixravik.delta.pped;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The real PpedApplication context for every service test: H2 in memory, a temp data folder, the Delta shell
 * stand-in and the Arelle stand-in (stubs/). All tests that extend it share one context.
 */
@SpringBootTest(classes = PpedApplication.class)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class PpedContextTest {

    protected static final DeltaShellStandIn DELTA_SHELL = DeltaShellStandIn.start();

    @Autowired
    protected MockMvc mockMvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        String dataFolder = Files.createTempDirectory("pped-test").toString();
        int arelleLogPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            arelleLogPort = socket.getLocalPort();
        }
        registry.add("delta.shell.port", DELTA_SHELL::getPort);
        registry.add("data-folder", () -> dataFolder);
        registry.add("arelle.logs.socket-port", () -> arelleLogPort);
        // tests run in 001_ixravik
        registry.add("arelle.exe-path", () -> Paths.get("..", "stubs", "arelle", "arelle").toAbsolutePath().normalize().toString());
    }

    protected static byte[] resource(String path) throws IOException {
        return PpedContextTest.class.getResourceAsStream(path).readAllBytes();
    }
}
