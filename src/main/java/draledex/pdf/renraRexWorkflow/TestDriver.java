/*
 * Sends one fixed input file to GenPDF at a local host and port, then prints the integer result.
 */
package draledex.pdf.renraRexWorkflow;

public class TestDriver 
{
	public static void main( String[] strArgs )
	{
		// Generator 사용 예시
		GenPDF _genPDF = new GenPDF( "127.0.0.1", 715 );
		int _genResult = _genPDF.GeneratePDF( "C:\\1.hwp", "C:\\1.pdf", 0 );
		System.out.println("RESULT : " + _genResult );
	}
}
