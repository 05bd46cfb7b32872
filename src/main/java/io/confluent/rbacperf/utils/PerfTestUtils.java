package io.confluent.rbacperf.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.AssertJUnit;

import retrofit2.Response;

/*
 * Utils that are shared between the different profiler tests
 */
public class PerfTestUtils {

  /*
   * Handles all the stuff required to profile an API call:
   * - takes in a lambda object to profile
   * - timing and the time to call the API
   * - reporting for profiling lambda as a method
   */
  public static void profileApi(
      ProfilableApiCall profilableApiCall, List<Object> argList,
      String msg, boolean dryRun, boolean printOutput)
      throws IOException {

    // A dry run makes no calls and only prints how many arguments would be used, so a sweep can be
    // sized without hitting the server.
    if (!dryRun) {

      List<Long> times = new ArrayList<>();
      Long totalTime = 0L;

      for (Object arg : argList) {
        if (printOutput) System.out.println("> Input: " + arg);
        Long startTime = System.nanoTime();
        Response<?> response = profilableApiCall.apiCall(arg);
        Long endTime = System.nanoTime();
        times.add(endTime - startTime);
        // Any non-200 status fails the test at once, so a timing is only reported for a run where
        // every call succeeded.
        AssertJUnit.assertEquals(200, response.code());
        if (printOutput) System.out.println("> Output: " + response.body());

        // Once the summed call time passes 30 seconds the loop stops early, so the count in the
        // report can be smaller than the argument list.
        totalTime += (endTime - startTime);
        // If a method takes too long exit and report for more than 30s
        if (totalTime / 1000000000 > 30) {
          break;
        }
      }

      // Convert to milliseconds
      List<Double> iterTimesInMilliSecond = times.stream()
          .map(ns -> ns / 1000000.0)
          .collect(Collectors.toList());

      // Collect stats
      DoubleSummaryStatistics statistics = iterTimesInMilliSecond
          .stream()
          .mapToDouble(f -> f)
          .summaryStatistics();

      // Order for csv:
      // What we vary, number of samples, total ms, min ms, average ms, max ms
      System.out.println(String.format("%s, %d, %f, %f, %f, %f", msg,
          statistics.getCount(),
          statistics.getSum(),
          statistics.getMin(),
          statistics.getAverage(),
          statistics.getMax()));

    } else {
      System.out.println("Arglist length: " + argList.size());
    }
  }

  /**
   * Print the header line and the test name
   */
  public static void printProfileHeader() {
    System.out.println();
    // Stack index 2 is the caller of this method: index 0 is getStackTrace and index 1 is this
    // method, so this must be called directly from the test method.
    System.out.println(String.format("#### Testing %s ####",
        Thread.currentThread().getStackTrace()[2].getMethodName()));
    System.out.println("# " + "What we vary, number of samples, " +
        "total ms, min ms, average ms, max ms");
  }

  /**
   * Print the test name
   */
  public static void printTestName() {
    System.out.println();
    // Index 2 of the stack trace names the test method that called this, so calling it through
    // another helper would print that helper's name.
    System.out.println(">>> BeginTest: "
        + Thread.currentThread().getStackTrace()[2].getMethodName());
    System.out.println();
  }

  /*
   * API call wrapper
   */
  public interface ProfilableApiCall {
    /**
     * One call per argument; the response code is checked against 200 by profileApi.
     */
    Response<?> apiCall(Object arg) throws IOException;
  }

}
