/*
 * Checks the text PerfTestUtils prints by pointing System.out at a buffer. The real stream is
 * restored after every test, so a failing assertion does not leave later output captured.
 * profileApi must print a line starting with the label and argument count, print only the count on
 * a dry run, and throw AssertionError on a non-success response.
 */
package io.confluent.rbacperf.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import okhttp3.ResponseBody;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import retrofit2.Response;

public class PerfTestUtilsTest {

  /**
   * Saved when the test instance is built, before any test swaps the stream.
   */
  private final PrintStream stdout = System.out;

  @AfterMethod
  public void restoreStdout() {
    System.setOut(stdout);
  }

  @Test
  public void profileApiReportsTimingsOrArgumentCount() throws Exception {
    ByteArrayOutputStream printed = captureStdout();
    PerfTestUtils.profileApi(arg -> Response.success(arg), List.of(1, 2, 3), "three calls",
        false, false);
    assertTrue(printed.toString().startsWith("three calls, 3, "), printed.toString());

    printed = captureStdout();
    // Throws if called, so the test fails unless a dry run skips every call.
    PerfTestUtils.profileApi(arg -> {
      throw new AssertionError("no call in a dry run");
    }, List.of(1, 2), "dry", true, false);
    assertEquals(printed.toString().trim(), "Arglist length: 2");

    // A 404 response makes profileApi fail with AssertionError instead of recording a timing.
    assertThrows(AssertionError.class, () -> PerfTestUtils.profileApi(
        arg -> Response.error(404, ResponseBody.create(null, "")),
        List.of(1), "not found", false, false));
  }

  @Test
  public void printTestNameNamesTheCallingMethod() {
    ByteArrayOutputStream printed = captureStdout();
    PerfTestUtils.printTestName();
    // The name printed is that of the method that called printTestName.
    assertTrue(printed.toString().contains(">>> BeginTest: printTestNameNamesTheCallingMethod"));
  }

  private static ByteArrayOutputStream captureStdout() {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    return printed;
  }
}
