/*
 * Re-scores peptide-spectrum matches by spreading their scores over a graph of spectra that share
 * proteins, then reports ranking quality as ROC points. loadData fills the inherited arrays
 * through loadPSM and builds the weight matrix W, the degree matrix D and the score column X, each
 * with one extra node at index num_spectra. closedFormSolution must run after loadData and returns
 * the smoothed scores Y. evalRankPerformance_with_Laplacian ranks spectra by Y, while
 * evalRankPerformance ranks them by the raw scores for comparison.
 */
package algorithms;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Hashtable;

import weka.core.Utils;

public class LaplacianAlg extends basicAlg {
	/**
	 * Symmetric edge weights between spectra; row and column num_spectra belong to the extra node.
	 */
	public Matrix W;
	/**
	 * Diagonal holds each row sum of W; off-diagonal entries stay zero.
	 */
	public Matrix D;
	/**
	 * Starting scores, the negated E-values, with one more row for the extra node.
	 */
	public Matrix X;
	public void loadData(String resultFile, String linkFile, String proteinFile) {
		/*
		 * load files
		 */
		this.loadPSM(resultFile, linkFile, proteinFile);
		
		W = new Matrix(num_spectra+1, num_spectra+1);
		D = new Matrix(num_spectra+1, num_spectra+1);
		for(int i = 0; i < num_spectra+1; i++) {
			for(int j = 0; j < num_spectra+1; j++) {
				W.set(i, j, 0);
				D.set(i, j, 0);
			}
		}
		
		/*
		 * Construct the W
		 */
		for(int i = 0; i < num_spectra; i++) {
			double dii = 0;
			// Only pairs with j > i are computed here, and each weight goes to both W(i,j) and
			// W(j,i), so earlier rows have already filled W(i,0..i-1).
			for(int j = i+1; j < num_spectra; j++) {
				// Product of the protein counts of both spectra's peptides; seq ids are 1-based,
				// hence the -1, and a zero product adds no edge.
				double num = protein_list[PSM_To_Seq_Id[i]-1].size() * protein_list[PSM_To_Seq_Id[j]-1].size();
				if(num > 0) {
					double value = 0;
					// Spectra of the same peptide get weight 1; otherwise the weight is shared
					// proteins over the product, e.g. peptides with 2 and 3 proteins sharing 1
					// give 1/6.
					if(PSM_To_Seq_Id[i] == PSM_To_Seq_Id[j]){
						value = 1;
					} else {
						double sec = intersection(protein_list[PSM_To_Seq_Id[i]-1], protein_list[PSM_To_Seq_Id[j]-1]);
						value = sec/num;
					}
					if(value > 0) {
						W.set(i, j, value);
						W.set(j, i, value);
						dii = dii+value;
					}			
				}
			}
			// dii so far holds only the j > i weights; adding W(i,0..i), which comes from earlier
			// rows and is zero on the diagonal, makes D(i,i) the full row sum.
			for(int j = 0; j < i+1; j++) dii = dii + W.get(i, j);
			/*
			 * special case: an isolated spectrum is linked to the extra node
			 */
			if(dii == 0) {
				// A tiny weight keeps D(i,i) nonzero, so 1/sqrt(D) in the normalized operator is
				// defined, while barely coupling the spectrum; the extra node's degree grows by
				// this weight for each isolated spectrum.
				int pos = num_spectra;
				double value = 1e-21;
				W.set(i, pos, value);
				W.set(pos, i, value);
				dii = dii+value;					
				double entryValue = D.get(pos,pos);
				D.set(pos, pos, entryValue + value);					
			}
				
			D.set(i, i, dii);	
							
		}
		/*
		 * construct X
		 */
		X = new Matrix(num_spectra+1,1);
		for(int i = 0; i < num_spectra; i++) {
			X.set(i, 0, PSM_E_Value[i]);
		}
		X.set(num_spectra, 0, 0);		
		
	}
	
	/**
	 * Puts first into a hash table, then counts elements of second found there; repeats in second
	 * count each time, e.g. [a,b] and [b,b] give 2.
	 */
	public int intersection(ArrayList first, ArrayList second) {
		Hashtable first_ht = new Hashtable();
		int common = 0;
		for(int i = 0; i < first.size(); i++) {
			first_ht.put(first.get(i), first.get(i));
		}
		for(int i = 0; i < second.size(); i++) {
			if(first_ht.get(second.get(i)) != null) {
				common++;
			}
		}
		return common;
	}

	
	
	/**
	 * With alpha = 1 - lambda, combinatorial gives Y = (1-alpha)(D - alpha W)^-1 X and normalized
	 * gives Y = (1-alpha)(I - alpha D^-1/2 W D^-1/2)^-1 X. Any other operator returns a zero
	 * column of size num_spectra+1. With lambda 0.5 the inverse times X is scaled by 0.5.
	 */
	public Matrix closedFormSolution(double lambda, String operator) {
		Matrix Y = new Matrix(num_spectra+1, 1);
		double alpha = 1-lambda;
		
		if(operator.equals("combinatorial")) {
			Matrix T = (D.minus(W.times(alpha)));
			/*
			 * an extra node that no spectrum links to keeps its own score
			 */
			if(T.get(num_spectra, num_spectra) == 0) T.set(num_spectra, num_spectra, 1);
			Y = (T.inverse()).times(1-alpha).times(X);
		}
		
		if(operator.equals("normalized")) {
			Matrix N = D.copy();
			for(int i = 0; i < num_spectra+1; i++) {
				// Turns D into D^-1/2, e.g. degree 4 becomes 0.5; a zero degree stays 0 rather
				// than dividing by zero.
				double temp = N.get(i,i) == 0 ? 0 : Math.sqrt(1/N.get(i,i));
				N.set(i,i,temp);
			}
			Matrix DELTA = N.times(W).times(N);
			Matrix T = Matrix.identity(num_spectra+1, num_spectra+1).minus(DELTA.times(alpha));
			
			Y = (T.inverse()).times(1-alpha).times(X);
			
			return Y;
		}
		return Y;
		
		
	}
	
	/**
	 * Runs the normalized formula on a fixed 5-node graph with alpha 0.4 and prints Y; its local
	 * X, W and D hide the fields, which stay untouched. All degrees here are nonzero (1.5, 1.25,
	 * 0.5, 0.75, 1.5), so 1/sqrt needs no zero check.
	 */
	public  void toyExample() {
		Matrix X = new Matrix(5,1);
		X.set(0, 0, 5);
		X.set(1, 0, 4.4);
		X.set(2, 0, 3.3);
		X.set(3, 0, 2.7);
		X.set(4, 0, 1.3);
		
		Matrix W = new Matrix(5,5);
		Matrix D = new Matrix(5, 5);
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 5; j++) {
				W.set(i, j, 0);
				D.set(i, j, 0);
			}
		}
		W.set(0, 1, 0.5);
		W.set(1, 0, 0.5);
		W.set(0, 4, 1);
		W.set(4, 0, 1);
		W.set(1, 3, 0.25);
		W.set(3, 1, 0.25);
		W.set(1, 4, 0.5);
		W.set(4, 1, 0.5);
		W.set(2, 3, 0.5);
		W.set(3, 2, 0.5);
		for(int i = 0; i < 5; i++) {
			double dii = 0;
			for(int j = 0; j < 5; j++) dii = dii + W.get(i, j);
			D.set(i, i, dii);	
		}
		
		double alpha = 0.4;
		Matrix N = D.copy();
		for(int i = 0; i < 5; i++) {
			double temp = Math.sqrt(1/N.get(i,i));
			N.set(i,i,temp);
		}
		Matrix DELTA = N.times(W).times(N);
		Matrix T = Matrix.identity(5, 5).minus(DELTA.times(alpha));
		System.out.println();
		Matrix Y = (T.inverse()).times(1-alpha).times(X);
		System.out.println();
		for(int i = 0; i < 5; i++) {
			System.out.println(Y.get(i, 0));
		}

	}

	
	/**
	 * Ranks spectra by the smoothed scores, prints each score with its decoy flag, then prints the
	 * ROC points as x2 and y2 array assignments; the extra node's entry of Y is left out.
	 */
	public void evalRankPerformance_with_Laplacian(Matrix Y) {
        String x = "[0,";
        String y = "[0,";          
        double[] new_e_value = new double[num_spectra];
        for(int i = 0; i < num_spectra; i++) {
        	new_e_value[i]= Y.get(i, 0);
        }
        // Utils.sort gives indices in ascending score order, so the loop walks it from the end to
        // take the highest scores first.
        int pos[] = Utils.sort(new_e_value);
        double FP = 0;
        double num_correct = 0;
        double FDR = 0;
        double FPR = 0;
        double TPR = 0;
        /*
         * To count positives/negatives
         */
        num_negative = 0;
        num_positive = 0;
        for(int i = 0; i < num_spectra; i++) {
        	if(is_decoy[PSM_To_Seq_Id[i]-1]) {
        		num_negative++;
        	} else {
        		num_positive++;
        	}
        }
        System.out.println("negatives:" + num_negative);
        double old_fpr_start = 0;
        double old_fpr_end = 0;
        double old_tpr_end = 0;
        for(int i = num_spectra-1; i > -1; i--) {
        	System.out.println(new_e_value[pos[i]]+"\t"+is_decoy[PSM_To_Seq_Id[pos[i]]-1]);
                if(is_decoy[PSM_To_Seq_Id[pos[i]]-1] ) {
                        FP = FP + 1;
                } else {
                        num_correct = num_correct + 1;
                }                
                FDR = (2*FP)/(num_spectra-i);
                // With no decoys this is 0/0 = NaN, so FPR > 0 fails and only the origin is
                // printed.
                FPR = FP/num_negative;
                TPR = num_correct/num_positive;
                // A point is added only when FPR rises, preceded by the last point at the old FPR
                // if it was above zero and differs. E.g. target, target, decoy with 1 negative and
                // 2 positives yields x [0,1] and y [0,1].
                if(FPR > 0) {
                        if(FPR > old_fpr_start) {
                                if(old_fpr_end > 0 && (FPR - old_fpr_end > 0 || TPR - old_tpr_end > 0)) {
                                        x = x + old_fpr_end + ",";
                                        y = y + old_tpr_end + ",";
                                }
                                x = x + FPR + ",";
                                y = y + TPR + ",";
                                old_fpr_start = FPR;
                        }        
                }
                old_fpr_end = FPR;
                old_tpr_end = TPR;
        }
        
        // Drops the trailing comma and closes the list as an assignment.
        x = "x2=" + x.substring(0,x.length()-1) + "];";
        y = "y2=" + y.substring(0,y.length()-1) + "];";
        System.out.println(x);
        System.out.println(y);
    }
	
    public static void main(String[] args) {
    	String operator="normalized";
    	double lambda=0.5;
    	String resultFile="data/DS1_Output.txt";
    	String linkFile="data/DS1_ResultToSeqMap.txt";
    	String proteinFile="data/DS1_SeqToProteinMap.txt";
    	LaplacianAlg alg = new LaplacianAlg();
    	alg.loadData(resultFile, linkFile, proteinFile);
    	Matrix Y = alg.closedFormSolution(lambda, operator);
    	alg.evalRankPerformance_with_Laplacian(Y);   	    
    }
	
	
    /**
     * Same ROC output as above, but ranked by the raw negated E-values and labelled x1 and y1, as
     * the baseline for the smoothed ranking.
     */
    public void evalRankPerformance() {
        String x = "[0,";
        String y = "[0,";                        
        int pos[] = Utils.sort(PSM_E_Value);
        double FP = 0;
        double num_correct = 0;
        double FDR = 0;
        double FPR = 0;
        double TPR = 0;
        /*
         * To count positives/negatives
         */
        num_negative = 0;
        num_positive = 0;
        for(int i = 0; i < num_spectra; i++) {
        	if(is_decoy[PSM_To_Seq_Id[i]-1]) {
        		num_negative++;
        	} else {
        		num_positive++;
        	}
        }
        System.out.println("Number of negatives:" + num_negative);
        System.out.println("Number of positives:" + num_positive);
        double old_fpr_start = 0;
        double old_fpr_end = 0;
        double old_tpr_end = 0;
        for(int i = num_spectra-1; i > -1; i--) {
            System.out.println(PSM_E_Value[pos[i]]+"\t"+is_decoy[PSM_To_Seq_Id[pos[i]]-1]);
            if(is_decoy[PSM_To_Seq_Id[pos[i]]-1] ) {
                    FP = FP + 1;
            } else {
                    num_correct = num_correct + 1;
            }
            FDR = (2*FP)/(num_spectra-i);
            FPR = FP/num_negative;
            TPR = num_correct/num_positive;
            if(FPR > 0) {
                    if(FPR > old_fpr_start) {
                            if(old_fpr_end > 0 && (FPR - old_fpr_end > 0 || TPR - old_tpr_end > 0)) {
                                    x = x + old_fpr_end + ",";
                                    y = y + old_tpr_end + ",";
                            }
                            x = x + FPR + ",";
                            y = y + TPR + ",";
                            old_fpr_start = FPR;
                    }        
            }
            old_fpr_end = FPR;
            old_tpr_end = TPR;
        }
        x = "x1=" + x.substring(0,x.length()-1) + "];";
        y = "y1=" + y.substring(0,y.length()-1) + "];";
        System.out.println(x);
        System.out.println(y);
    }

}
