/*
 * Reads an optional port and bag paths, starts the viewer server with a random key, opens the
 * bags, waits for the quit signal, then stops the server and closes every bag.
 */
package info.evvizo.aip.viewer;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** {@code Main [--port N] [bag …]}: runs until the quit button is pressed. */
final class Main {

   private Main() { }

   public static void main(String[] args) throws IOException, InterruptedException {
      int port = 0;
      var bags = Arrays.asList(args);
      // --port is recognised only as the first argument.
      if (args.length >= 2 && args[0].equals("--port")) {
         port = Integer.parseInt(args[1]);
         bags = bags.subList(2, bags.size());
      }
      var library = new Library();
      var done = new CountDownLatch(1);
      var viewer = new Viewer(library, done::countDown);
      var bytes = new byte[16];
      new SecureRandom().nextBytes(bytes);
      // 16 random bytes give a key of 32 hex characters, shared by the viewer and the server.
      var key = HexFormat.of().formatHex(bytes);
      viewer.key(key);
      var server = new ViewerServer(viewer, key);
      // start returns the port actually used, which is the one printed.
      port = server.start(port);
      for (var bag : bags) library.open(Path.of(bag));
      System.out.println("AIP Viewer: http://127.0.0.1:" + port + "/");
      done.await();
      server.stop();
      // A copy, because close changes the library's list.
      for (var a : List.copyOf(library.all())) library.close(a.id());
      System.exit(0);
   }
}
