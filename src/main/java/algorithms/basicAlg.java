/*
 * Loads peptide-spectrum match data from three tab-separated files into public arrays that
 * subclasses build on. loadPSM reads each spectrum's E-value, then the peptide seq id of each
 * spectrum, then the proteins of each peptide, marking a peptide as a decoy when any of its
 * protein names starts with rev_. The first line of every file is skipped as a header. Seq ids in
 * the files start at 1, while protein_list and is_decoy are indexed from 0.
 */
package algorithms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class basicAlg {
	public int num_spectra;
	public int num_positive = 0;
	public int num_negative = 0;
	/**
	 * Negated E-values in result-file row order, so a larger value means a better match.
	 */
	public double[] PSM_E_Value;
	/**
	 * 1-based seq id of each spectrum, matched to PSM_E_Value by row position.
	 */
	public int[] PSM_To_Seq_Id;
	/**
	 * Largest seq id seen; it sizes protein_list and is_decoy.
	 */
	public int num_peptide;
	public boolean[] is_decoy;
	/**
	 * Protein names per peptide, indexed by seq id minus 1; ids absent from the protein file stay
	 * null.
	 */
	public ArrayList[] protein_list;
	Hashtable distinct_protein = new Hashtable();
	
	public void loadPSM(String resultFile, String linkFile, String proteinFile) {
        try {
            File rfile = new File(resultFile);
            BufferedReader r_in = new BufferedReader(new FileReader(rfile));
            File lfile = new File(linkFile);
            BufferedReader l_in = new BufferedReader(new FileReader(lfile));
            File pfile = new File(proteinFile);
            BufferedReader p_in = new BufferedReader(new FileReader(pfile));
            String tuple;
            StringTokenizer token = null;
            /*
             * Get PSM E-value            
             */
            ArrayList PSM_Evalue = new ArrayList();
            int counter = 0;
            while((tuple = r_in.readLine()) != null) {
                if(counter > 0) {
                    token = new StringTokenizer(tuple,"\t");
                    token.nextToken();
                    token.nextToken();
                    token.nextToken();
                    token.nextToken();
                    token.nextToken();
                    token.nextToken();
                    // The seventh tab field holds the E-value; the six before it are skipped.
                    Double Evalue = new Double(token.nextToken());
                    /*
                     * Make the E-value negative to have the reverse sort order
                     */
                    PSM_Evalue.add(new Double(-Evalue.doubleValue()));
                }
                counter++;
            }
            num_spectra = PSM_Evalue.size();
            PSM_E_Value = new double[num_spectra];
            for(int i = 0; i < num_spectra; i++) {
                PSM_E_Value[i] = ((Double)PSM_Evalue.get(i)).doubleValue(); 
            }    
             
            /*
             * Get relation from PSM to seq_id
             */
            PSM_To_Seq_Id = new int[num_spectra];
            counter = 0;
            while((tuple=l_in.readLine()) != null) {
                if(counter > 0) {
                    token = new StringTokenizer(tuple,"\t");
                    token.nextToken();
                    String seq_id = token.nextToken();
                    // Data row k fills slot k-1, so the link file must list spectra in the result
                    // file's order; surplus rows overflow the array and end loading.
                    PSM_To_Seq_Id[counter-1] = new Integer(seq_id).intValue();   
                    num_peptide = Math.max(num_peptide, new Integer(seq_id).intValue());       
                }
                counter++;
            }
                        
            /*
             * Get all proteins related to a peptide, and is_decoy 
             */

            protein_list = new ArrayList[num_peptide];
            is_decoy = new boolean[num_peptide]; 
            counter = 0;            
            while((tuple=p_in.readLine()) != null) {
                if(counter > 0) {
                    token = new StringTokenizer(tuple,"\t");
                    // The first field is the 1-based seq id, shifted to 0-based; the fourth field
                    // is the protein name.
                    int seq_id = (new Integer(token.nextToken())).intValue()-1;
                    if(protein_list[seq_id] == null) {
                        protein_list[seq_id] = new ArrayList();
                        is_decoy[seq_id] = false;                    
                    } 
                    token.nextToken();
                    token.nextToken();
                    
                    String proteinName = token.nextToken();
                    protein_list[seq_id].add(proteinName);
                    
                    // One rev_ protein makes the whole peptide a decoy, and the flag is reset to
                    // false only when the peptide's list is first created.
                    if(proteinName.startsWith("rev_")) {
                            is_decoy[seq_id] = true;
                    }
                    
                    ArrayList po = (ArrayList)distinct_protein.get(proteinName);
                    if(po==null) {
                    	distinct_protein.put(proteinName, new ArrayList());
                    } else {
                    	po.add(new Integer(seq_id));
                    }
                   

                }
                counter++;
            }
        } catch (Exception x) {
            x.printStackTrace(System.err);
        }
    }		
}
