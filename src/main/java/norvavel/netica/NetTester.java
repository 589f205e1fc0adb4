/*
 * Evaluates predictions against targets through a native tester built from two node lists:
 * testWithCaseset feeds cases, the getters read per-target confusion, error rate and loss, and
 * finalize releases the native tester.
 */
package norvavel.netica;

public class NetTester {
	long netTesterPtr;
	Environ parentEnv;

	public NetTester (NodeList predicts, NodeList targets, int options) throws NeticaException {
		// The Environ comes from predicts, or from targets when predicts is null; a null list is
		// passed to native code as 0.
		parentEnv = (predicts != null) ? predicts.parentEnv : targets.parentEnv;
		netTesterPtr = NETICA.NewNetTester_bn (
					((predicts == null) ? 0 : predicts.getNodeListPtr ()),
					((targets == null) ? 0 : targets.getNodeListPtr ()),
					options);
		parentEnv.testForError ();
	}

	public void finalize () throws NeticaException {
		// Repeated calls do nothing once the pointer is 0.
		if (netTesterPtr == 0) {
			return;
		} else {
			NETICA.DeleteNetTester_bn (netTesterPtr);
			parentEnv.testForError ();
			netTesterPtr = 0;
		}
	} //////

	public double getConfusion (Node target, int pStateNum, int tStateNum) throws NeticaException {
		// pStateNum and tStateNum select the predicted and true states of the confusion entry.
		double result = NETICA.GetTestConfusion_bn (netTesterPtr, target.nodePtr, pStateNum, tStateNum);
		parentEnv.testForError ();
		return result;
	}

	public double getErrorRate (Node target) throws NeticaException {
		double result = NETICA.GetTestErrorRate_bn (netTesterPtr, target.nodePtr);
		parentEnv.testForError ();
		return result;
	}

	public double getLogLoss (Node target) throws NeticaException {
		double result = NETICA.GetTestLogLoss_bn (netTesterPtr, target.nodePtr);
		parentEnv.testForError ();
		return result;
	}

	public double getQuadraticLoss (Node target) throws NeticaException {
		double result = NETICA.GetTestQuadraticLoss_bn (netTesterPtr, target.nodePtr);
		parentEnv.testForError ();
		return result;
	}

	public void testWithCaseset (Caseset caseset) throws NeticaException {
		NETICA.TestWithCaseset_bn (netTesterPtr, caseset.casesetPtr);
		parentEnv.testForError ();
	}
}
