package plugin.predmodel.ar;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;

/**
 * An implementation of the BoundParamPredictiveModel abstract base class that
 * provides the implementation of an Auto Regression (AR) model.
 */
public class AR extends BoundParamPredictiveModel implements
		MultipassCalibration {

	private final static ArrayList<String> CONFIG_NAMES;
	private final static ArrayList<Class<?>> CONFIG_TYPES;
	private final static ArrayList<String> PARAM_NAMES;
	private final static String DESC = "Auto Regression (AR) is a univariate predictive model wherein x(t) = a0 + sum(a1*x(t-1)+....+an*x(t-n)).  The order of the AR model is given by the value of n.";

	static {
		CONFIG_NAMES = new ArrayList<String>();
		CONFIG_NAMES.add("Order");
		CONFIG_NAMES.trimToSize();

		CONFIG_TYPES = new ArrayList<Class<?>>();
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.trimToSize();

		PARAM_NAMES = new ArrayList<String>();
		PARAM_NAMES.add("AR Input");
		PARAM_NAMES.trimToSize();
	}

	private int order = 10;

	private DataStatistic dStat = new DataStatistic();

	private double[] coefs;

	/**
	 * These hold working state. They are rebuilt by startCalibration or monitoringStarted and are
	 * not serialized.
	 */
	private transient double[][] A;
	private transient double[] G;
	private transient CircularBuffer circBuffer;
	private transient double[] tmpArray;

	/**
	 * Not serialized. calibrationBackup keeps a deep copy of dStat, which pass 0 resets in place,
	 * and a reference to coefs, which pass 1 replaces with a new array.
	 */
	private transient DataStatistic dStatBk;
	private transient double[] coefsBk;

	/**
	 * Returns the order of the AR model.
	 * 
	 * @return the order of the AR model
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * Sets the order of the AR model to newOrder.
	 * 
	 * @param newOrder
	 *            the new order of the AR model
	 */
	public void setOrder(int newOrder) {
		order = newOrder;
	}

	/**
	 * Returns the data statistic object used for the normalizing the input to
	 * the model.
	 * 
	 * @return the data statistic object used to normalize the input
	 */
	public DataStatistic getDStat() {
		return dStat;
	}

	/**
	 * Sets the data statistc object used to normalize the input.
	 * 
	 * @param newDStat
	 *            the new data statistic used to normalize the input
	 */
	public void setDStat(DataStatistic newDStat) {
		dStat = newDStat;
	}

	/**
	 * Returns the array of AR model coefficients. If the model has not been
	 * calibrated, null will be returned.
	 * 
	 * @return the AR model coefficients if the model is calibrated, otherwise
	 *         null is returned
	 */
	public double[] getCoefs() {
		return coefs;
	}

	/**
	 * Sets the AR model coefficients.
	 * 
	 * @param newCoefs
	 *            the new AR model coefficients
	 */
	public void setCoefs(double[] newCoefs) {
		coefs = newCoefs;
	}

	/**
	 * Returns an ArrayList<String> containing the names of configuration
	 * parameters.
	 * 
	 * @return ArrayList<String> with a single element "Order" which is used for
	 *         "P" in the AR model.
	 * 
	 */
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	/**
	 * Returns an ArrayList<Class<?>> where the first (only) entry is the class
	 * Integer.
	 * 
	 * @return ArrayList<Class<?>> containing one element - the Integer class.
	 */
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Returns an object corresponding to the order of the AR model.
	 */
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(new Integer(order));

		return configs;
	}

	/**
	 * Returns a brief description of the AutoRegression model.
	 * 
	 * @return brief description of the auto regression model
	 */
	public String getDescription() {
		return DESC;
	}

	/**
	 * Returns an ArrayList<DataStream> object that contains the data streams
	 * for the signals that have been bound to this AR Model object. A null
	 * DataStream object is added for each unbound (null) input signal.
	 * 
	 * @return ArrayList<DataStream> containing the data streams bound to this AR
	 *         model.
	 */
	public ArrayList<DataStream> getDataStreams() {

		ArrayList<DataStream> streams = new ArrayList<DataStream>();
		// There is one entry per input signal, in the same order, with null for an unbound signal.
		for (Signal sig : getInputSignals()) {
			streams.add(sig != null ? sig.getTag() : null);
		}
		streams.trimToSize();

		return streams;
	}

	/**
	 * Returns an ArrayList<String> containing the name for the single input
	 * parameter, "AR Input".
	 * 
	 * @return A ArrayList containing the single string "AR Input"
	 */
	public ArrayList<String> getInputParamNames() {
		return PARAM_NAMES;
	}

	/**
	 * The AR model only accepts inputs that are of type Number.
	 * 
	 * @param type
	 *            the Class object that corresponds to the type of object being
	 *            passed to the AR model
	 * @param paramName
	 *            the name of the parameter to check the type of
	 * @return true if type is Number and paramName equals "AR Input", otherwise
	 *         returns false.
	 */
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		if (paramName.equals(PARAM_NAMES.get(0))) {
			return Number.class.isAssignableFrom(type);
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Checks the validity of configs then sets the AR's configurations.
	 */
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		validateConfigs(configs);
		Integer orderValue = (Integer) configs.get(0);
		order = orderValue.intValue();
	}

	/**
	 * Checks that the passed in configs contain a legitimate value for each of
	 * the predictive model's configuration options.
	 * 
	 * @param configs
	 *            an ArrayList<Object> containing each of the configurations to
	 *            check to see if they are valid.
	 * @throws PluginConfigurationException
	 *             if configs does not contain legitimate values for each of the
	 *             AR Model's configuration options as defined by the
	 *             getConfigNames method.
	 */
	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Ensure the configs list is not null and is the same size as the
		// configNames and configTypes list.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '" + CONFIG_NAMES.size()
							+ "' parameters");
		}

		// Ensure that the provided configs are valid
		Integer orderValue = (Integer) configs.get(0);
		// Accepts orders from 1 to 10000 inclusive.
		if (orderValue.intValue() <= 0 || orderValue.intValue() > 10000) {
			throw new PluginConfigurationException(this,
					"AR Model order should be greater than 0 and less than 10000");
		}
	}

	/**
	 * Initialize needed variables.
	 * 
	 * @throws PHMException
	 *             if any error occurs
	 */
	public void monitoringStarted() throws PHMException {
		// The buffer holds order + 1 values: the newest value plus the order values before it.
		circBuffer = new CircularBuffer(order + 1);
	}

	/**
	 * Predicts the next point of the input signal using the values of the
	 * previous "P" points of the input signal, and the coefficients a0 - aN
	 * where N is the order of the AR model. The value of "P" is equal to the
	 * order specified for the AR model.
	 * 
	 * @param obs
	 *            the input signals values over which to calculate the next point
	 * @return the calculated next point as a DataPoint object
	 */
	public DataPoint predict(DataPoint obs) throws PredModelException {
		DataPoint predPoint = new DataPoint(1);
		predPoint.setTime(obs.getTime());

		// A NaN input returns a point with no value set, and NaN never enters the buffer, so the
		// window skips it.
		if (Double.isNaN(((Number) obs.getVal(0)).doubleValue())) {
			return predPoint;
		}

		double val = ((Number) obs.getVal(0)).doubleValue();
		circBuffer.add(dStat.getNormVal(val));
		// No prediction is made until order + 1 non-NaN values have arrived. For example, with
		// order 3 the first prediction comes on the 4th value.
		if (circBuffer.getNumVals() >= order + 1) {
			// This mirrors the training in calibrate. The newest value is estimated from the order
			// values before it, and coefs[i + 1] multiplies the i-th oldest value. The sum is
			// computed in normalized units and then unnormalized with the statistics from pass 0.
			double pred = coefs[0];
			for (int i = 0; i < order; i++) {
				pred += coefs[i + 1] * circBuffer.valueAt(i);
			}
			predPoint.setVal(dStat.getUnnormVal(pred), 0);
		}

		return predPoint;
	}

	public void setPreferredCalibrationMethod(CalibrationMethod trainingMethod) {
		// empty - this value is always MULTIPASS
	}

	public CalibrationMethod getPreferredCalibrationMethod() {
		return CalibrationMethod.MULTIPASS;
	}

	public int getNumCalibrationPasses() {
		return 2;
	}

	public void startCalibration(int pass) throws CalibrationException {
		// Pass 0 gathers the normalization statistics. Pass 1 depends on them, so the passes must
		// run in this order.
		switch (pass) {
		case 0:
			dStat.reset();

			break;
		case 1:
			circBuffer = new CircularBuffer(order + 1);
			tmpArray = new double[order];
			A = new double[order + 1][order + 1];
			G = new double[order + 1];
			// coefs becomes non-null here, so isCalibrated reports true from the start of pass 1.
			coefs = new double[order + 1];
			for (int row = 0; row < order + 1; row++) {
				for (int col = 0; col < order + 1; col++) {
					A[row][col] = 0;
				}
				G[row] = 0;
			}

			break;
		}
	}

	public void calibrate(int pass, DataPoint value)
			throws CalibrationException {
		if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
			return;
		}

		// A and G accumulate the least-squares normal equations A * b = G. Index 0 is the constant
		// term and index k pairs with the k-th oldest lagged value.
		switch (pass) {
		case 0:
			double val = ((Number) value.getVal(0)).doubleValue();

			dStat.addVal(val);

			break;
		case 1:
			val = ((Number) value.getVal(0)).doubleValue();
			circBuffer.add(dStat.getNormVal(val));
			if (circBuffer.getNumVals() >= order + 1) {
				for (int indx = 0; indx < order; indx++) {
					tmpArray[indx] = circBuffer.valueAt(indx);
				}
				double y = circBuffer.valueAt(order);

				for (int row = 1; row < order + 1; row++) {
					for (int col = 1; col < order + 1; col++) {
						if (col <= row) {
							A[row][col] += tmpArray[row - 1] * tmpArray[col - 1];
						} else {
							A[row][col] += tmpArray[row - 1] * tmpArray[col - 1];
						}
					}
					G[row] += tmpArray[row - 1] * y;
				}
				// A[0][0] counts the full windows used in the fit.
				A[0][0] += 1;
				for (int indx = 1; indx < order + 1; indx++) {
					A[indx][0] += tmpArray[indx - 1];
					A[0][indx] = A[indx][0];
				}
				G[0] += y;
			}

			break;
		}
	}

	public void stopCalibration(int pass) throws CalibrationException {
		switch (pass) {
		case 0:
			// NaN values never reach dStat, so this counts usable points only. For example, order
			// 10 needs at least 100 of them.
			if (dStat.getNumVals() < order * order) {
				throw new CalibrationDataException(this,
						"Training requires at least " + order * order
								+ " points");
			}

			break;
		case 1:
			try {
				GMatrix AMat = new GMatrix(order + 1, order + 1);
				GVector permVec = new GVector(order + 1);
				GVector yVec = new GVector(G);
				GVector bVec = new GVector(coefs);
				GMatrix LUMatrix = new GMatrix(order + 1, order + 1);

				for (int i = 0; i < order + 1; i++) {
					AMat.setRow(i, A[i]);
				}
				// The coefficients come from LU decomposition and back-substitution of the
				// accumulated system.
				AMat.LUD(LUMatrix, permVec);

				bVec.LUDBackSolve(LUMatrix, yVec, permVec);
				for (int i = 0; i < coefs.length; i++) {
					coefs[i] = bVec.getElement(i);
				}

			} finally {
				// The accumulators are released whether or not the solve succeeds. Pass 1
				// allocates them again.
				A = null;
				G = null;
			}
			break;
		}
	}

	public void calibrate(DataPoint[] values) throws CalibrationException {
		// Every pass, from pass 0 up, runs over the whole array before the next pass starts.
		for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
			startCalibration(pIndx);
			for (DataPoint value : values) {
				calibrate(pIndx, value);
			}
			stopCalibration(pIndx);
		}
	}

	public boolean isCalibrated() {
		return coefs != null;
	}

	public void invalidateCalibration() {
		coefs = null;
	}

	public void calibrationBackup() throws CalibrationException {
		try {
			dStatBk = (DataStatistic) UserToolkit.deepCopy(dStat);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
		coefsBk = coefs;
	}

	public void calibrationRollback() throws CalibrationException {
		dStat = dStatBk;
		coefs = coefsBk;
	}

	public void verify() throws VerifyException {
		super.verify();
		try {
			// Re-checks the current order, which setOrder can set outside 1 to 10000.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		if (getInputSignals().isEmpty()) {
			throw new SignalBindingVerifyException(this,
					"No input signals specified");
		}
	}

	class CircularBuffer {
		double[] buffer;
		int start;
		int stop;

		public CircularBuffer(int buffSize) {
			buffer = new double[buffSize];
			// -1 marks an empty buffer. Otherwise start indexes the oldest value and stop the
			// newest.
			start = -1;
			stop = -1;
		}

		/**
		 * Appends a value to the end of the buffer, overwriting the oldest
		 * value when the buffer is full.
		 * 
		 * @param value
		 *            the value to add to the list
		 */
		public void add(double value) {
			if (stop == -1) {
				start = 0;
				stop = 0;
			} else {
				stop = (stop + 1) % buffer.length;
				// When full, the oldest value is dropped. With size 3, after 4 adds start is 1 and
				// stop is 0.
				if (stop == start) {
					start = (start + 1) % buffer.length;
				}
			}
			buffer[stop] = value;
		}

		public int getNumVals() {
			int n;
			if (stop == -1) {
				return 0;
			} else if ((n = (stop - start)) >= 0) {
				return n + 1;
			} else {
				// stop is below start only after wrapping, which happens only when the buffer is
				// full.
				return buffer.length;
			}
		}

		public double valueAt(int indx) {
			// Index 0 is the oldest value. Indices past the end wrap around and are not rejected.
			return buffer[(start + indx) % buffer.length];
		}
	}
}
