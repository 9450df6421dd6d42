/*
 * Supplies a shared writer for the three tab-separated input files the algorithms load, and tests
 * that basicAlg.loadPSM parses them and reports a missing file without throwing.
 */
package algorithms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class basicAlgTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/*
	 * Writes the three input files: one PSM per log E-value with its seq id,
	 * and protein rows given as "seq_id name"
	 */
	static String[] write(File dir, double[] logE, int[] seq, String... proteins) throws IOException {
		StringBuilder r = new StringBuilder("Result_ID\tGroup_ID\tScan\tCharge\tPeptide_MH\tPeptide_Hyperscore\tPeptide_Expectation_Value_Log(e)\n");
		StringBuilder l = new StringBuilder("Result_ID\tUnique_Seq_ID\n");
		for(int i = 0; i < logE.length; i++) {
			// Result_ID is 1-based and the log E-value is the last column; the other fields are
			// fixed filler values.
			r.append(i+1).append("\t1\t100\t2\t1000.5\t30.1\t").append(logE[i]).append('\n');
			l.append(i+1).append('\t').append(seq[i]).append('\n');
		}
		StringBuilder p = new StringBuilder("Unique_Seq_ID\tCleavage_State\tTerminus_State\tProtein_Name\n");
		// replace swaps every space, so each row must be exactly "seq_id name" with no space
		// inside the name.
		for(String s : proteins) p.append(s.replace(" ", "\t2\t0\t")).append('\n');
		String[] names = {"Output.txt", "ResultToSeqMap.txt", "SeqToProteinMap.txt"};
		String[] text = {r.toString(), l.toString(), p.toString()};
		for(int i = 0; i < 3; i++) {
			File f = new File(dir, names[i]);
			Files.write(f.toPath(), text[i].getBytes("UTF-8"));
			// names is overwritten with full paths, returned in the order Output, ResultToSeqMap,
			// SeqToProteinMap.
			names[i] = f.getPath();
		}
		return names;
	}

	@Test
	public void loadPSMReadsNegatedEValuesSeqIdsProteinsAndDecoys() throws IOException {
		String[] f = write(tmp.getRoot(), new double[]{-5.5, -1.0, -3.0}, new int[]{1, 2, 1}, "1 P1", "2 P3", "2 rev_P2");
		basicAlg alg = new basicAlg();
		alg.loadPSM(f[0], f[1], f[2]);
		assertEquals(3, alg.num_spectra);
		assertArrayEquals(new double[]{5.5, 1.0, 3.0}, alg.PSM_E_Value, 0);
		assertArrayEquals(new int[]{1, 2, 1}, alg.PSM_To_Seq_Id);
		// Two distinct seq ids give two peptides; protein_list and is_decoy are indexed by seq id
		// minus one.
		assertEquals(2, alg.num_peptide);
		assertEquals(Arrays.asList("P1"), alg.protein_list[0]);
		assertEquals(Arrays.asList("P3", "rev_P2"), alg.protein_list[1]);
		assertFalse(alg.is_decoy[0]);
		// Seq 2 counts as a decoy because one of its proteins, rev_P2, carries the rev_ prefix,
		// even though P3 does not.
		assertTrue(alg.is_decoy[1]);
	}

	@Test
	public void loadPSMCatchesMissingFile() throws IOException {
		String[] f = write(tmp.getRoot(), new double[]{-5.5}, new int[]{1}, "1 P1");
		basicAlg alg = new basicAlg();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf));
		try {
			alg.loadPSM(new File(tmp.getRoot(), "missing.txt").getPath(), f[1], f[2]);
		} finally {
			System.setErr(err);
		}
		// loadPSM reports the missing file on standard error instead of throwing, and leaves
		// num_spectra at 0.
		assertTrue(buf.toString().contains("FileNotFoundException"));
		assertEquals(0, alg.num_spectra);
	}
}
