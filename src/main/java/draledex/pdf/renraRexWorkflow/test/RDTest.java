/*
 * Entry point that only constructs a GenPDF4RD, ignoring its arguments.
 */
package draledex.pdf.renraRexWorkflow.test;

import draledex.pdf.renraRexWorkflow.GenPDF4RD;

public class RDTest {

	public static void main(String[] args) {
		new GenPDF4RD();
	}
}
