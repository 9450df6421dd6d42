/*
 * Tests LaplacianAlg by writing tiny PSM inputs with basicAlgTest.write, loading them, and
 * checking the built matrices, closed-form scores and printed rankings against values worked by
 * hand. The out helper captures standard output so that printed listings can be compared as text.
 */
package algorithms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Jama.Matrix;

public class LaplacianAlgTest {
	/**
	 * Gives each test a fresh directory, so the fixed input file names written there never collide
	 * between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static String out(Runnable job) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			job.run();
		} finally {
			// Restored in finally so that a job that throws cannot leave later tests printing into
			// the buffer.
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void loadDataBuildsWDX() throws IOException {
		/*
		 * PSM 0 and 1: same peptide; peptide 2 shares B with peptide 1; PSM 3 is isolated
		 */
		String[] f = basicAlgTest.write(tmp.getRoot(), new double[]{-2, -4, -3, -1}, new int[]{1, 1, 2, 3},
				"1 A", "1 B", "2 B", "2 C", "3 D");
		LaplacianAlg alg = new LaplacianAlg();
		alg.loadData(f[0], f[1], f[2]);
		// There are five rows for four spectra: the extra last node ties only to isolated PSM 3,
		// with weight 1e-21, and PSM 2 reaches PSMs 0 and 1 with 0.25 each.
		double[][] w = {
				{0, 1, 0.25, 0, 0},
				{1, 0, 0.25, 0, 0},
				{0.25, 0.25, 0, 0, 0},
				{0, 0, 0, 0, 1e-21},
				{0, 0, 0, 1e-21, 0}};
		// Each diagonal entry is its row's sum in W, e.g. 1 + 0.25 = 1.25 and 0.25 + 0.25 = 0.5.
		double[] d = {1.25, 1.25, 0.5, 1e-21, 1e-21};
		for(int i = 0; i < 5; i++) {
			assertArrayEquals(w[i], alg.W.getArray()[i], 1e-30);
			for(int j = 0; j < 5; j++) assertEquals(i == j ? d[i] : 0, alg.D.get(i, j), 1e-30);
		}
		// X holds the negated log E-values, so {-2,-4,-3,-1} becomes {2,4,3,1}, plus 0 for the
		// extra node.
		assertArrayEquals(new double[]{2, 4, 3, 1, 0}, alg.X.getColumnPackedCopy(), 0);
	}

	@Test
	public void combinatorialSolution() throws IOException {
		String[] f = basicAlgTest.write(tmp.getRoot(), new double[]{-2, -4, -3}, new int[]{1, 1, 2}, "1 A", "2 B");
		LaplacianAlg alg = new LaplacianAlg();
		alg.loadData(f[0], f[1], f[2]);
		Matrix Y = alg.closedFormSolution(0.5, "combinatorial");
		/*
		 * (D - W/2) Y = X/2: Y0 - Y1/2 = 1 and Y1 - Y0/2 = 2 give 8/3 and 10/3;
		 * the isolated PSM and the extra node: Y2 - Y3/2 = 1.5e21 and Y3 = Y2/2
		 */
		assertEquals(8/3.0, Y.get(0, 0), 1e-12);
		assertEquals(10/3.0, Y.get(1, 0), 1e-12);
		// Substituting Y3 = Y2/2 gives 0.75 Y2 = 1.5e21, so Y2 = 2e21; a tolerance of 1e9 is tiny
		// next to values near 1e21.
		assertEquals(2e21, Y.get(2, 0), 1e9);
		assertEquals(1e21, Y.get(3, 0), 1e9);
	}

	@Test
	public void bothOperatorsWithoutIsolatedSpectrum() throws IOException {
		String[] f = basicAlgTest.write(tmp.getRoot(), new double[]{-2, -4}, new int[]{1, 1}, "1 A");
		LaplacianAlg alg = new LaplacianAlg();
		alg.loadData(f[0], f[1], f[2]);
		/*
		 * D = I on the two spectra, so both operators solve Y0 - Y1/2 = 1 and Y1 - Y0/2 = 2
		 */
		for(String operator : new String[]{"normalized", "combinatorial"}) {
			Matrix Y = alg.closedFormSolution(0.5, operator);
			assertArrayEquals(operator, new double[]{8/3.0, 10/3.0, 0}, Y.getColumnPackedCopy(), 1e-12);
		}
	}

	@Test
	public void evalRankPerformancePrintsBaselineRoc() throws IOException {
		String[] f = basicAlgTest.write(tmp.getRoot(), new double[]{-4, -5, -3, -1, -2}, new int[]{1, 2, 3, 4, 5},
				"1 rev_D1", "2 T2", "3 T3", "4 rev_D4", "5 T5");
		final LaplacianAlg alg = new LaplacianAlg();
		alg.loadData(f[0], f[1], f[2]);
		/*
		 * baseline, re-ranked by X itself, baseline again: each counts its own positives/negatives
		 */
		String printed = out(() -> { alg.evalRankPerformance(); alg.evalRankPerformance_with_Laplacian(alg.X); alg.evalRankPerformance(); });
		// The rev_ entries score 4.0 and 1.0 and are the two lines marked true, matching the two
		// negatives counted.
		assertTrue(printed, printed.contains("Number of negatives:2\nNumber of positives:3\n"
				+ "5.0\tfalse\n4.0\ttrue\n3.0\tfalse\n2.0\tfalse\n1.0\ttrue\n"));
		// The re-ranked run prints its curve as x2/y2, while the final baseline call must end the
		// output with x1/y1.
		assertTrue(printed, printed.contains("x2=[0,0.5,0.5,1.0];\ny2=[0,0.3333333333333333,1.0,1.0];\n"));
		assertTrue(printed, printed.endsWith("x1=[0,0.5,0.5,1.0];\ny1=[0,0.3333333333333333,1.0,1.0];\n"));
	}

	@Test
	public void toyExamplePrintsFiveScores() {
		String[] printed = out(() -> new LaplacianAlg().toyExample()).trim().split("\n");
		double[] expected = {4.2364413504602965, 3.930539765459406, 2.9570940344367176, 2.9917272688592167, 2.4838097715129277};
		assertEquals(5, printed.length);
		for(int i = 0; i < 5; i++) assertEquals(expected[i], Double.parseDouble(printed[i]), 1e-9);
	}

	@Test
	public void mainRanksSampleData() {
		String[] printed = out(() -> LaplacianAlg.main(new String[0])).split("\n");
		assertEquals("negatives:4", printed[0]);
		for(int i = 1; i <= 10; i++) {
			// Scores may print in scientific notation; the first six ranked lines must be false
			// and the last four true, matching the four negatives reported first.
			assertTrue(printed[i], printed[i].matches("\\d+\\.\\d+(E\\d+)?\t" + (i <= 6 ? "false" : "true")));
		}
		assertEquals("x2=[0,0.25,0.25,0.5,0.5,0.75,0.75,1.0];", printed[11]);
		assertEquals("y2=[0,1.0,1.0,1.0,1.0,1.0,1.0,1.0];", printed[12]);
	}
}
