package plugin.dreducer.cluster;

import com.solralia.core.UserToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;

/**
 * Provides clustering procedures via the G-means algorithm
 */
class Clustering {
    /**
     * The maximum number of G-means iterations.
     */
    final static int MAX_CLUSTER_ITER = 1000;
    /**
     * The allowable error used for convergence and eigenvalue checks
     */
    public final static double ALLOWED_ERR = 1e-6;

    /**
     * Retrieve the indices of preferred points using min-max points and
     * similarity-based distribution points, with min-max points computed by
     * point values
     *
     * @param pts           the points
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @return the indices of the preferred points in <i>pts</i>
     * @throws Exception if problems arise
     * @see #getPrefClusterPoints(double[][], int, int, double, boolean)
     */
    public static int[] getPrefClusterPoints(double[][] pts,
                                             int maxNumPrefPts, double alpha) throws Exception {
        // minMaxByValue defaults to true.
        return getPrefClusterPoints(pts, maxNumPrefPts, alpha, true);
    }

    /**
     * Retrieve the indices of preferred points using min-max points and
     * similarity-based distribution points, with min-max points computed by
     * point values
     *
     * @param pts           the points
     * @param numUsedPts    the number of points that are used from <i>pts</i>
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @return the indices of the preferred points in <i>pts</i>
     * @throws Exception if problems arise
     * @see #getPrefClusterPoints(double[][], int, int, double, boolean)
     */
    public static int[] getPrefClusterPoints(double[][] pts,
                                             int numUsedPts, int maxNumPrefPts, double alpha)
            throws Exception {
        return getPrefClusterPoints(pts, numUsedPts, maxNumPrefPts, alpha, true);
    }

    /**
     * Retrieve the indices of preferred points using min-max points and
     * similarity-based distribution points
     *
     * <p/>
     * Retrieve the indices of preferred <i>pts</i> using min-max points and
     * similarity-based distribution points. First, the indices of all preferred
     * min-max points are retrieved. If the required preferred <= the number of
     * min-max points, then similarity-based distribution points are used to
     * choose from the min-max point indices. Otherwise, the indices of the
     * remaining preferred points are sampled from the G-means clustering
     * results of the remaining points to fill up the preferred quota.
     *
     * @param pts           the points
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @param minMaxByValue if true, the min-max points excluded from the
     *                      remaining points are computed by using point values, otherwise the
     *                      preferred min-max points are excluded
     * @return the indices of the preferred points in <i>pts</i>. Null if <i>pts
     *         </i> is empty, has no features or <i>maxNumPrefPts</i> < 1
     * @throws Exception if problems arise
     */
    public static int[] getPrefClusterPoints(double[][] pts,
                                             int maxNumPrefPts, double alpha, boolean minMaxByValue)
            throws Exception {
        // Uses every row of pts.
        return getPrefClusterPoints(pts, pts.length, maxNumPrefPts, alpha, minMaxByValue);
    }

    /**
     * Retrieve the indices of preferred points using min-max points and
     * similarity-based distribution points
     *
     * <p/>
     * Retrieve the indices of preferred <i>pts</i> using min-max points and
     * similarity-based distribution points. First, the indices of all preferred
     * min-max points are retrieved. If the required preferred <= the number of
     * min-max points, then similarity-based distribution points are used to
     * choose from the min-max point indices. Otherwise, the indices of the
     * remaining preferred points are sampled from the G-means clustering
     * results of the remaining points to fill up the preferred quota.
     *
     * @param pts           the points
     * @param numUsedPts    the number of points that are used from <i>pts</i>
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @param minMaxByValue if true, the min-max points excluded from the
     *                      remaining points are computed by using point values, otherwise the
     *                      preferred min-max points are excluded
     * @return the indices of the preferred points in <i>pts</i>. May be null if
     *         <i> numUsedPts</i> > actual number of <i>pts</i>, <i> numUsedPts</i>
     *         < 1, <i>pts</i> has no features or <i>maxNumPrefPts</i> < 1
     * @throws Exception if problems arise
     */
    public static int[] getPrefClusterPoints(double[][] pts,
                                             int numUsedPts, int maxNumPrefPts, double alpha,
                                             boolean minMaxByValue) throws Exception {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        // Only the first row is measured; every used row must hold at least numSigs values.
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        if (maxNumPrefPts < 1) {
            return null;
        }
        int[] prefIndices = null;
        // A quota covering every used point returns indices 0 to numUsedPts - 1 with no selection.
        if (maxNumPrefPts >= numUsedPts) {
            prefIndices = new int[numUsedPts];
            for (int i = 0; i < numUsedPts; ++i) {
                prefIndices[i] = i;
            }
            return prefIndices;
        }
        int[] prefMinMaxIndices = UserToolkit.getPrefMinMaxPoints(pts, numUsedPts);
        // A null result from the toolkit counts as no min-max points.
        int numPrefMinMaxPts = (prefMinMaxIndices == null ? 0
                : prefMinMaxIndices.length);
        // When the quota is met by the preferred min-max points alone, the choice is made among
        // them by similarity. getSimDistribPoints returns positions in prefMinMaxPts, which are
        // mapped back here. This branch is reached only with at least one min-max point, since
        // maxNumPrefPts is at least 1.
        if (maxNumPrefPts <= numPrefMinMaxPts) {
            double prefMinMaxPts[][] = new double[numPrefMinMaxPts][numSigs];
            for (int i = 0; i < numPrefMinMaxPts; ++i) {
                System.arraycopy(pts[prefMinMaxIndices[i]], 0, prefMinMaxPts[i],
                        0, numSigs);
            }
            int[] distribIndices = getSimDistribPoints(prefMinMaxPts,
                    maxNumPrefPts);
            int numDistribPts = (distribIndices != null ? distribIndices.length
                    : 0);
            prefIndices = new int[numDistribPts];
            for (int i = 0; i < numDistribPts; ++i) {
                prefIndices[i] = prefMinMaxIndices[distribIndices[i]];
            }
            return prefIndices;
        }
        // This is at least one, because the branch above took every case with maxNumPrefPts <=
        // numPrefMinMaxPts.
        int maxNumRemPrefPts = maxNumPrefPts - numPrefMinMaxPts;
        // minMaxByValue chooses which indices are withheld from clustering: the value-based set
        // from the toolkit, or the preferred set already counted.
        int[] minMaxIndices = (minMaxByValue ? UserToolkit.getMinMaxPoints(pts, numUsedPts)
                : prefMinMaxIndices);
        int numMinMaxPts = (minMaxIndices != null ? minMaxIndices.length : 0);
        // The sizing relies on minMaxIndices holding distinct indices below numUsedPts, so that
        // exactly numRemPts rows pass the filter below.
        int numRemPts = numUsedPts - numMinMaxPts;
        double[][] remPts = new double[numRemPts][numSigs];
        int[] remIndices = new int[numRemPts];
        for (int i = 0, h = 0; i < numUsedPts; ++i) {
            if (UserToolkit.indexOf(minMaxIndices, i) == -1) {
                System.arraycopy(pts[i], 0, remPts[h], 0, numSigs);
                remIndices[h] = i;
                ++h;
            }
        }
        int[] prefClusterIndices = null;
        int numPrefClusterPts = 0;
        // Remaining points that fit in the leftover quota are all taken without clustering.
        if (maxNumRemPrefPts >= numRemPts) {
            prefClusterIndices = new int[numRemPts];
            System.arraycopy(remIndices, 0, prefClusterIndices, 0, numRemPts);
            numPrefClusterPts = numRemPts;
        } else { // maxNumRemPrefPts < numRemPts
            // Here numRemPts > maxNumRemPrefPts >= 1. The returned positions index remPts and are
            // mapped back through remIndices.
            int[] sampClusterIndices = getSampleClusterPoints(remPts,
                    maxNumRemPrefPts, alpha);
            int numSampClusterPts = (sampClusterIndices != null ? sampClusterIndices.length
                    : 0);
            prefClusterIndices = new int[numSampClusterPts];
            for (int i = 0; i < numSampClusterPts; ++i) {
                prefClusterIndices[i] = remIndices[sampClusterIndices[i]];
            }
            numPrefClusterPts = numSampClusterPts;
        }
        // The result lists the cluster samples first, then the preferred min-max indices; its
        // length never exceeds maxNumPrefPts.
        prefIndices = new int[numPrefClusterPts + numPrefMinMaxPts];
        System.arraycopy(prefClusterIndices, 0, prefIndices, 0,
                numPrefClusterPts);
        for (int i = 0, h = numPrefClusterPts; i < numPrefMinMaxPts; ++i, ++h) {
            prefIndices[h] = prefMinMaxIndices[i];
        }
        return prefIndices;
    }

    /**
     * Retrieve the indices of preferred sampled points using G-Means clustering
     *
     * <p/>
     * Retrieve the indices of preferred sampled <i>pts</i> using G-Means
     * clustering. The G-Means method tests for gaussian clusters by testing a
     * set of points projected onto a line using a 1-D representation of the
     * features associated with these points (splitting data along a line).
     * <p/>
     * The parameters for the G-Means algorithm are<br/>
     * 1. <i>maxNumPrefPts</i>, which specifies the maximum number of preferred
     * points that may be retrieved.<br/>
     * and <br/>
     * 2. <i>alpha</i>, which specifies the maximum allowable probability of a
     * faulty test (split).
     * <p/>
     * Each cluster contributes at least one sample, with the remaining quota
     * distributed in proportion to the cluster sizes.
     *
     * @param pts           the points
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @return the indices of the preferred samples in <i>pts</i>. Null if <i>pts
     *         </i> is empty, has no features or <i>maxNumPrefPts</i> < 1
     * @throws Exception if problems arise
     */
    public static int[] getSampleClusterPoints(double[][] pts,
                                               int maxNumPrefPts, double alpha) throws Exception {
        return getSampleClusterPoints(pts, pts.length, maxNumPrefPts, alpha);
    }

    /**
     * Retrieve the indices of preferred sampled points using G-Means clustering
     *
     * <p/>
     * Retrieve the indices of preferred sampled <i>pts</i> using G-Means
     * clustering. The G-Means method tests for gaussian clusters by testing a
     * set of points projected onto a line using a 1-D representation of the
     * features associated with these points (splitting data along a line).
     * <p/>
     * The parameters for the G-Means algorithm are<br/>
     * 1. <i>maxNumPrefPts</i>, which specifies the maximum number of preferred <i>
     * pts</i> that may be retrieved.<br/>
     * and <br/>
     * 2. <i>alpha</i>, which specifies the maximum allowable probability of a
     * faulty test (split).
     * <p/>
     * Each cluster contributes at least one sample, with the remaining quota
     * distributed in proportion to the cluster sizes.
     *
     * @param pts           the points
     * @param numUsedPts    the number of points that are used from <i>pts</i>
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @param alpha         the maximum allowable probability of a faulty test
     *                      (split)
     * @return the indices of the preferred samples in <i>pts</i>. May be null if
     *         <i> numUsedPts</i> > actual number of <i>pts</i>,<i> numUsedPts</i>
     *         < 1, <i>pts</i> has no features or <i>maxNumPrefPts</i> < 1
     * @throws Exception if problems arise
     */
    public static int[] getSampleClusterPoints(double[][] pts, int numUsedPts,
                                               int maxNumPrefPts, double alpha) throws Exception {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        if (maxNumPrefPts < 1) {
            return null;
        }
        if (maxNumPrefPts >= numUsedPts) {
            int[] sampIndices = new int[numUsedPts];
            for (int i = 0; i < numUsedPts; ++i) {
                sampIndices[i] = i;
            }
            return sampIndices;
        }
        // maxNumPrefPts doubles as the cluster limit, so there are never more clusters than the
        // quota and the one-sample floor per cluster always fits.
        ArrayList<Cluster> clusters = getGMeansClusters(pts, numUsedPts,
                maxNumPrefPts, alpha);
        int numClusterPts = 0;
        for (int i = 0; i < clusters.size(); ++i) {
            Cluster cluster = clusters.get(i);
            numClusterPts += cluster.getNumPoints();
        }
        int[] maxNumPrefClusterGrpPts = new int[clusters.size()];
        int maxNumPrefClusterPts = 0;
        IntKeyIntVal[] kVals = new IntKeyIntVal[clusters.size()];
        for (int i = 0; i < clusters.size(); ++i) {
            Cluster cluster = clusters.get(i);
            // The allotment is the cluster's share of the quota, rounded and at least one. It
            // never exceeds the cluster size when every used point sits in a cluster, since the
            // quota is then below the point total. Sizes 6, 3 and 1 with quota 4 give 2.4, 1.2 and
            // 0.4, hence 2, 1 and 1; sizes 5 and 5 with quota 3 give 2 and 2, and the trim loop
            // takes one back.
            double portion = (double) cluster.getNumPoints() / numClusterPts;
            maxNumPrefClusterGrpPts[i] = Math.max(1,
                    (int) Math.round(portion * maxNumPrefPts));
            kVals[i] = new IntKeyIntVal(maxNumPrefClusterGrpPts[i], i);
            maxNumPrefClusterPts += maxNumPrefClusterGrpPts[i];
        }
        // Sorting ascending by allotment lets both loops below start at the largest allotment and
        // step downward. modSub is relied on to wrap kIndx from 0 back to the last cluster.
        Arrays.sort(kVals);
        int kIndx = clusters.size() - 1;
        // This loop ends only because the clusters together hold more points than the quota, so
        // some cluster still has room.
        while (maxNumPrefClusterPts < maxNumPrefPts) {
            int indx = kVals[kIndx].getVal();
            Cluster cluster = clusters.get(indx);
            if (maxNumPrefClusterGrpPts[indx] < cluster.getNumPoints()) {
                ++maxNumPrefClusterGrpPts[indx];
                ++maxNumPrefClusterPts;
            }
            kIndx = UserToolkit.modSub(kIndx, 1, clusters.size());
        }
        kIndx = clusters.size() - 1;
        // Trimming never takes a cluster below one sample, and the loop ends because there are no
        // more clusters than the quota.
        while (maxNumPrefClusterPts > maxNumPrefPts) {
            int indx = kVals[kIndx].getVal();
            Cluster cluster = clusters.get(indx);
            if (maxNumPrefClusterGrpPts[indx] > 1) {
                --maxNumPrefClusterGrpPts[indx];
                --maxNumPrefClusterPts;
            }
            kIndx = UserToolkit.modSub(kIndx, 1, clusters.size());
        }
        int numClusterSampPts = 0;
        // The buffer is sized to the final allotment; each cluster yields exactly its allotment
        // because that never exceeds its size.
        int[] clusterSampIndices = new int[maxNumPrefClusterPts];
        for (int i = 0; i < clusters.size(); ++i) {
            Cluster cluster = clusters.get(i);
            double[][] clusterPts = new double[cluster.getNumPoints()][numSigs];
            for (int j = 0; j < clusterPts.length; ++j) {
                System.arraycopy(pts[cluster.getID(j)], 0, clusterPts[j], 0,
                        numSigs);
            }
            int[] distribIndices = null;
            // Samples within a cluster are spread over its per-point test values sorted ascending.
            // The positions returned are taken as indices of the cluster's own points and mapped
            // back to pts via getID.
            distribIndices = getDistribPoints(getDoubleKeyIntVals(cluster
                    .getTestStats()), maxNumPrefClusterGrpPts[i]);
            for (int j = 0; j < distribIndices.length; ++j) {
                clusterSampIndices[numClusterSampPts] = cluster
                        .getID(distribIndices[j]);
                ++numClusterSampPts;
            }
        }
        int[] sampIndices = new int[numClusterSampPts];
        System.arraycopy(clusterSampIndices, 0, sampIndices, 0,
                numClusterSampPts);
        return sampIndices;
    }

    /**
     * Compute G-Means clusters
     *
     * <p/>
     * Compute G-Means clusters. The G-Means method tests for gaussian clusters
     * by testing a set of <i>pts</i> projected onto a line using a 1-D
     * representation of the features associated with these points (splitting
     * data along a line). <br/>
     * The parameters for the G-Means algorithm are<br/>
     * 1. <i>maxNumClusters</i>, which specifies the maximum number of clusters
     * that may be retrieved.<br/>
     * and <br/>
     * 2. <i>alpha</i>, which specifies the maximum allowable probability of a
     * faulty test (split).
     *
     * @param pts            the points
     * @param maxNumClusters the maximum number of clusters
     * @param alpha          the maximum allowable probability of a faulty test
     *                       (split)
     * @return the computed clusters or null if <i>pts</i> is empty or has no
     *         features
     * @throws Exception if problems arise
     */
    public static ArrayList<Cluster> getGMeansClusters(double[][] pts,
                                                       int maxNumClusters, double alpha) throws Exception {
        return getGMeansClusters(pts, pts.length, maxNumClusters, alpha);
    }

    /**
     * Compute G-Means clusters
     *
     * @param pts            the points
     * @param numUsedPts     the number of points that are used from <i>pts</i>
     * @param maxNumClusters the maximum number of clusters
     * @param alpha          the maximum allowable probability of a faulty test
     *                       (split)
     * @return the computed clusters or null if <i>numUsedPts</i> is out of
     *         range or <i>pts</i> has no features
     * @see #getGMeansClusters(double[][], int, double)
     */
    public static ArrayList<Cluster> getGMeansClusters(double[][] pts,
                                                       int numUsedPts, int maxNumClusters, double alpha)
            throws Exception {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        // The search starts from one center, the mean of the used points.
        double[][] centers = new double[1][numSigs];
        for (int i = 0; i < numSigs; ++i) {
            centers[0][i] = 0;
        }
        for (int i = 0; i < numUsedPts; ++i) {
            for (int j = 0; j < numSigs; ++j) {
                centers[0][j] += pts[i][j];
            }
        }
        for (int i = 0; i < numSigs; ++i) {
            centers[0][i] /= numUsedPts;
        }
        // Clusters whose AD statistic reaches this value at confidence 1 - alpha are candidates
        // for splitting.
        double adCritVal = UserToolkit.adCritVal(1 - alpha);
        ArrayList<Cluster> clusters = null;
        int numIter = 0;
        // Each pass reclusters all used points from the current centers. The loop repeats only
        // while the last pass split something (the center count differs from the cluster count)
        // and fewer than MAX_CLUSTER_ITER passes have run, so a split that reaches maxNumClusters
        // is still reclustered. The clusters returned are those of the last k-means run, not of
        // the final centers.
        do {
            ++numIter;
            clusters = getKMeansClusters(pts, numUsedPts, centers);
            // Empty clusters carry an all-NaN center from getKMeansClusters and are dropped here,
            // so every cluster below holds at least one point.
            for (int i = 0; i < clusters.size();) {
                Cluster cluster = clusters.get(i);
                if (cluster.getNumPoints() < 1) {
                    clusters.remove(i);
                } else {
                    ++i;
                }
            }
            for (int i = 0; i < clusters.size(); ++i) {
                Cluster cluster = clusters.get(i);
                int n = cluster.getNumPoints();
                // Fewer than two points cannot be tested. A zero statistic keeps the cluster below
                // any positive critical value, and the zero per-point array still has one entry
                // per point because sampling keys on it.
                if (n < 2) {
                    cluster.setTestStat(0);
                    double[] stats = new double[n];
                    Arrays.fill(stats, 0);
                    cluster.setTestStats(stats);
                    continue;
                }
                double[][] clusterPts = new double[n][numSigs];
                for (int j = 0; j < n; ++j) {
                    System.arraycopy(pts[cluster.getID(j)], 0, clusterPts[j], 0,
                            numSigs);
                }
                double[][] covs = UserToolkit.covar(clusterPts);
                double[] eigenVec = new double[numSigs];
                for (int j = 0; j < numSigs; ++j) {
                    eigenVec[j] = 1;
                }
                // eigenVec goes in as the all-ones start vector and is read afterwards as the
                // split direction, so dominantEigenvalue is relied on to leave the dominant
                // eigenvector in it.
                double eigenVal = UserToolkit.dominantEigenvalue(covs, eigenVec);
                if (Double.isNaN(eigenVal) || eigenVal < ALLOWED_ERR) {
                    cluster.setTestStat(0);
                    double[] stats = new double[cluster.getNumPoints()];
                    Arrays.fill(stats, 0);
                    cluster.setTestStats(stats);
                    continue;
                }
                double[] center = cluster.getCenter();
                double[][] childCenters = new double[2][numSigs];
                // Each child center sits sqrt(2 * eigenVal / PI) from the parent along the
                // dominant eigenvector. That is the mean distance of either half of a normal
                // spread with variance eigenVal from its center; for eigenVal = PI / 2 the
                // children lie one unit on either side.
                double splitFact = Math.sqrt(2.0 * eigenVal / Math.PI);
                for (int j = 0; j < numSigs; ++j) {
                    childCenters[0][j] = center[j] - eigenVec[j] * splitFact;
                }
                for (int j = 0; j < numSigs; ++j) {
                    childCenters[1][j] = center[j] + eigenVec[j] * splitFact;
                }
                ArrayList<Cluster> childClusters = getKMeansClusters(clusterPts,
                        n, childCenters);
                for (int j = 0; j < childClusters.size();) {
                    Cluster childCluster = childClusters.get(j);
                    if (childCluster.getNumPoints() < 1) {
                        childClusters.remove(j);
                    } else {
                        ++j;
                    }
                }
                // The projection axis joins the two proposed child centers as placed before the
                // child k-means run, not the centers that run ends with.
                double[] v = new double[numSigs];
                for (int j = 0; j < numSigs; ++j) {
                    v[j] = childCenters[0][j] - childCenters[1][j];
                }
                double[] x = new double[n];
                double normRange = UserToolkit.lpNorm(v, 2);
                for (int j = 0; j < n; ++j) {
                    // This is the scalar projection of each point onto v; with v = (2, 0) the
                    // point (3, 4) maps to 6 / 2 = 3.
                    x[j] = UserToolkit.prod(clusterPts[j], v) / normRange;
                }
                cluster.setTestStats(UserToolkit.computeADIndividualValues(x));
                cluster.setTestStat(UserToolkit.adTestStat(x));
                cluster.setTestData(childCenters);
                // A child left empty by its k-means run means the proposed split does not separate
                // the points, so the statistic is zeroed to keep this cluster from being split.
                if (childClusters.size() != childCenters.length) {
                    cluster.setTestStat(0);
                }
            }
            // This sorts ascending by test statistic. The loop below walks from the highest
            // statistic down and stops at the first cluster under the critical value, and
            // centerVec index i must match clusters index i after this sort.
            Collections.sort(clusters);
            ArrayList<double[]> centerVec = new ArrayList<double[]>();
            for (int i = 0; i < clusters.size(); ++i) {
                Cluster cluster = clusters.get(i);
                centerVec.add(cluster.getCenter());
            }
            for (int i = clusters.size() - 1; i >= 0; --i) {
                Cluster cluster = clusters.get(i);
                if (cluster.getTestStat() < adCritVal) {
                    break;
                }
                // A split replaces the parent center in place and appends the second child, and it
                // is only taken if the count stays within maxNumClusters. With a limit of 5, three
                // centers grow to four and then five, so the result has at most maxNumClusters
                // clusters.
                if (centerVec.size() + 1 <= maxNumClusters) {
                    double[][] childCenters = (double[][]) cluster.getTestData();
                    centerVec.set(i, childCenters[0]);
                    centerVec.add(childCenters[1]);
                }
                if (centerVec.size() >= maxNumClusters) {
                    break;
                }
            }
            // These center arrays are shared with clusters and their test data; getKMeansClusters
            // copies its starting centers rather than keeping them.
            centers = new double[centerVec.size()][numSigs];
            for (int i = 0; i < centerVec.size(); ++i) {
                centers[i] = centerVec.get(i);
            }
        } while (centers.length != clusters.size()
                && numIter < MAX_CLUSTER_ITER);
        return clusters;
    }

    /**
     * Provides the k-means clustering technique
     *
     * <p/>
     * The initial <i>startingCenters</i> are used for the initial cluster
     * centers. At each iteration of clustering, the distances from each point
     * to the center of each cluster is calculated and the <i>pts</i> are
     * assigned to the cluster with the closest center. Using these new clusters
     * with their <i>pts</i>, the cluster centers are recalculated. These steps
     * are repeated while the cluster memberships change and the total error
     * (the squared distances of <i>pts</i> to their cluster centers) differs
     * from the total error at the previous iteration by more than
     * {@link #ALLOWED_ERR}.
     *
     * @param pts              the <i>pts</i> to use as features for K-Means clustering (nominal
     *                         attributes must have their values already represented as integers)
     * @param startingCenters  a 2-D array of starting cluster centers
     * @return  clusters the clusters with <i>pts</i> belonging to these
     *         clusters if input is proper or null if error
     */
    public static ArrayList<Cluster> getKMeansClusters(double[][] pts,
                                                       double[][] startingCenters) {
        return getKMeansClusters(pts, pts.length, startingCenters);
    }

    /**
     * Provides the k-means clustering technique
     *
     * <p/>
     * The initial <i>startingCenters</i> are used for the initial cluster
     * centers. At each iteration of clustering, the distances from each point
     * to the center of each cluster is calculated and the <i>pts</i> are
     * assigned to the cluster with the closest center. Using these new clusters
     * with their <i>pts</i>, the cluster centers are recalculated. These steps
     * are repeated while the cluster memberships change and the total error
     * (the squared distances of <i>pts</i> to their cluster centers) differs
     * from the total error at the previous iteration by more than
     * {@link #ALLOWED_ERR}.
     *
     * @param pts              the <i>pts</i> to cluster (nominal attributes must have
     *                         their values already represented as integers)
     * @param numUsedPts       the number of points that are used from <i>pts</i>
     * @param startingCenters  a 2-D array of starting cluster centers
     * @return the clusters with <i>pts</i> belonging to these clusters if input
     *         is proper or null if error
     */
    public static ArrayList<Cluster> getKMeansClusters(double[][] pts,
                                                       int numUsedPts, double[][] startingCenters) {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        int numClusters = startingCenters.length;
        if (numClusters < 1) {
            return null;
        }
        // -1 marks a point with no cluster. A point whose distance to every center is NaN keeps
        // its previous entry, which is -1 on the first pass, and then joins no cluster.
        int[] clusterIndices = new int[numUsedPts];
        for (int i = 0; i < numUsedPts; ++i) {
            clusterIndices[i] = -1;
        }
        ArrayList<Cluster> clusters = new ArrayList<Cluster>();
        for (int i = 0; i < numClusters; ++i) {
            Cluster cluster = new Cluster();
            double[] center = new double[numSigs];
            // Only the first numSigs values are copied, and the caller's arrays are never kept.
            System.arraycopy(startingCenters[i], 0, center, 0, numSigs);
            cluster.setCenter(center);
            clusters.add(cluster);
        }
        boolean membrChanged = false;
        double prevErr = Double.NaN;
        double currErr = Double.NaN;
        // The error starts as NaN, so the first pass cannot count as converged. The loop stops
        // once memberships hold still or the total squared error moves by at most ALLOWED_ERR, and
        // the negated test keeps a NaN difference from counting as converged.
        do {
            for (int i = 0; i < numUsedPts; ++i) {
                double dist;
                double minDist = Double.NaN;
                // Ties go to the lowest cluster index, since only a strictly smaller distance
                // replaces the current one.
                for (int j = 0; j < numClusters; ++j) {
                    Cluster cluster = clusters.get(j);
                    if (!Double.isNaN(dist = UserToolkit.dist(pts[i], cluster
                            .getCenter()))) {
                        if (Double.isNaN(minDist) || dist < minDist) {
                            minDist = dist;
                            clusterIndices[i] = j;
                        }
                    }
                }
            }
            prevErr = currErr;
            currErr = 0;
            membrChanged = false;
            for (int i = 0; i < numClusters; ++i) {
                Cluster cluster = clusters.get(i);
                Cluster newCluster = new Cluster();
                double[] center = new double[numSigs];
                for (int j = 0; j < numSigs; ++j) {
                    // NaN marks a coordinate to which no point has been added yet; a cluster that
                    // gets no point keeps an all-NaN center.
                    center[j] = Double.NaN;
                }
                for (int j = 0; j < numUsedPts; ++j) {
                    if (clusterIndices[j] == i) {
                        for (int k = 0; k < numSigs; ++k) {
                            if (Double.isNaN(center[k])) {
                                center[k] = pts[j][k];
                            } else {
                                center[k] += pts[j][k];
                            }
                        }
                        newCluster.addID(j);
                    }
                }
                if (newCluster.getNumPoints() > 0) {
                    for (int j = 0; j < numSigs; ++j) {
                        center[j] /= newCluster.getNumPoints();
                    }
                }
                newCluster.setCenter(center);
                // Ids are distinct, so an equal size plus every new id being present in the old
                // cluster means the membership is unchanged.
                if (newCluster.getNumPoints() == cluster.getNumPoints()) {
                    for (int j = 0; j < newCluster.getNumPoints(); ++j) {
                        if (!cluster.existsID(newCluster.getID(j))) {
                            membrChanged = true;
                            break;
                        }
                    }
                } else {
                    membrChanged = true;
                }
                // Cluster objects are replaced on every pass, so the returned clusters carry only
                // ids and a center, with the test statistic still NaN.
                clusters.set(i, newCluster);
                for (int j = 0; j < newCluster.getNumPoints(); ++j) {
                    int indx = newCluster.getID(j);
                    currErr += Math.pow(UserToolkit.dist(pts[indx], center), 2);
                }
            }
        } while ((Double.isNaN(prevErr) || !(Math.abs(currErr - prevErr) <= ALLOWED_ERR))
                && membrChanged);
        return clusters;
    }

    /**
     * Retrieve a 1-D distribution of points within a set of <i>dists</i>.
     * <p/>
     * The entries are sorted by key and up to <i>maxNumPrefPts</i> entries are
     * picked at evenly spaced positions of the sorted order, starting with the
     * smallest key. If only one point is requested, the entry with the smallest
     * key is returned.
     *
     * @param distsIn       the keyed point indices to choose from
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @return the retrieved preferred distribution points in <i>dists</i>
     */
    private static int[] getDistribPoints(DoubleKeyIntVal[] distsIn,
                                          int maxNumPrefPts) {
        // Sorting a copy leaves the caller's array order untouched.
        DoubleKeyIntVal[] dists = distsIn.clone();
        Arrays.sort(dists);
        int[] distribIndices;
        // A single pick is the entry with the smallest key.
        if (maxNumPrefPts == 1) {
            distribIndices = new int[1];
            distribIndices[0] = dists[0].getVal();
        } else if (maxNumPrefPts >= dists.length) {
            distribIndices = new int[dists.length];
            for (int i = 0; i < dists.length; ++i) {
                distribIndices[i] = dists[i].getVal();
            }
        } else {
            // Positions are evenly spaced and always include the first and last entry. 10 entries
            // and 4 picks give step 3 and positions 0, 3, 6 and 9; 3 picks give step 4.5 and
            // positions 0, 5 and 9.
            double fact = (double) (dists.length - 1) / (maxNumPrefPts - 1);
            distribIndices = new int[maxNumPrefPts];
            for (int i = 0; i < maxNumPrefPts; ++i) {
                int indx = (int) Math.round(i * fact);
                distribIndices[i] = dists[indx].getVal();
            }
        }
        return distribIndices;
    }

    /**
     * Retrieve a similarity-based distribution of points within a set of
     * <i>pts</i>.
     * <p/>
     * Each point is scored by its similarity to the mean of <i>pts</i>, and
     * the preferred points are picked evenly across the sorted scores.
     *
     * @param pts           the <i>pts</i> to search
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @return the retrieved preferred similarity-based distribution points with
     *         <i>pts</i>
     * @throws Exception if problems arise
     */
    public static int[] getSimDistribPoints(double[][] pts, int maxNumPrefPts)
            throws Exception {
        return getSimDistribPoints(pts, pts.length, maxNumPrefPts);
    }

    /**
     * Retrieve a similarity-based distribution of points within a set of
     * <i>pts</i>.
     * <p/>
     * Each point is scored by its similarity to the mean of <i>pts</i>, and
     * the preferred points are picked evenly across the sorted scores.
     *
     * @param pts           the <i>pts</i> to search
     * @param numUsedPts    the number of points that are used from <i>pts</i>
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @return the retrieved similarity-based distribution preferred points in <i
     *         >pts</i>. May be null if <i> numUsedPts</i> > actual number of
     *         <i>pts</i>, <i> numUsedPts</i> < 1, <i>pts</i> has no features or
     *         <i> maxNumPrefPts</i> < 1
     * @throws Exception if problems arise
     * @see #getSimilarity(double[], double[], double[], double[])
     */
    public static int[] getSimDistribPoints(double[][] pts, int numUsedPts,
                                            int maxNumPrefPts) throws Exception {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        if (maxNumPrefPts < 1) {
            return null;
        }
        double[] mins = new double[numSigs];
        double[] maxs = new double[numSigs];
        double[] means = new double[numSigs];
        for (int i = 0; i < numSigs; ++i) // figure min, max and mean of <i>
            // pts</i>
        {
            mins[i] = Double.NaN;
            maxs[i] = Double.NaN;
            means[i] = 0;
        }
        for (int i = 0; i < numUsedPts; ++i) {
            for (int j = 0; j < numSigs; ++j) {
                // This is true only for the first point, which seeds both min and max.
                if (Double.isNaN(mins[j]) || Double.isNaN(maxs[j])) {
                    mins[j] = pts[i][j];
                    maxs[j] = pts[i][j];
                } else if (pts[i][j] < mins[j]) {
                    mins[j] = pts[i][j];
                } else if (pts[i][j] > maxs[j]) {
                    maxs[j] = pts[i][j];
                }
                means[j] += pts[i][j];
            }
        }
        for (int i = 0; i < numSigs; ++i) {
            means[i] /= numUsedPts;
        }
        // Keys are similarities to the mean, so selection starts at the point least like the mean.
        DoubleKeyIntVal dists[] = new DoubleKeyIntVal[numUsedPts];
        for (int i = 0; i < numUsedPts; ++i) {
            dists[i] =
                    new DoubleKeyIntVal(getSimilarity(pts[i], means, mins, maxs), i);
        }
        int distribIndices[] = getDistribPoints(dists, maxNumPrefPts);
        return distribIndices;
    }

    /**
     * Compute the similarity from one object to other object. An object is
     * represented by a set of features.
     * <p/>
     * As the similarity increases, the resultant score approaches 1.0.
     * Similarly, when the similarity decreases, the resultant score approaches
     * 0.
     *
     * @param x    one object to compare to object <i>y</i>
     * @param y    an object to compare to object <i>x</i>
     * @param mins 1-D vector representing the minimum <i>(x, y)</i> object
     *             value per feature
     * @param maxs 1-D vector representing the maximum <i>(x, y)</i> object
     *             value per feature
     * @return the similarity between <i>x</i> and <i>y</i>; from 0 (dissimilar)
     *         to 1 (identical), or 0 if their lengths differ
     */
    private static double getSimilarity(double[] x, double[] y, double[] mins,
                                        double[] maxs) {
        double s = 0;
        // Unequal lengths score 0.
        if (x.length != y.length) {
            return s;
        }
        for (int i = 0; i < x.length; ++i) {
            // Per feature the term works out to 1 - |x - y| / range, floored at 0 once the gap
            // reaches the range, since the PI factors cancel; a range of 10 and a gap of 2.5 give
            // 0.75.
            double u = (maxs[i] - mins[i]) / Math.PI;
            double a = Math.abs(x[i] - y[i]) / u;
            s += (a >= (Math.PI) ? 0 : 1.0 - a / (Math.PI));
        }
        double dx, dy, dxy;
        dx = dy = dxy = 0;
        for (int i = 0; i < x.length; ++i) {
            dx += x[i] * x[i];
            dy += y[i] * y[i];
            dxy += (x[i] - y[i]) * (x[i] - y[i]);
        }
        dx = Math.sqrt(dx);
        dy = Math.sqrt(dy);
        dxy = Math.sqrt(dxy);
        // By the triangle inequality this term lies in [0, 1]; two zero vectors count as
        // identical.
        s += (dx == 0 && dy == 0 ? 1.0 : (1.0 - dxy / (dx + dy)));
        // The score averages numSigs feature terms and one vector term; identical x and y with
        // nonzero ranges score 1.
        s /= (x.length + 1);
        return s;
    }

    /**
     * Compute a set of DoubleKeyIntVal objects from a set of values, keyed by
     * value with the value index attached
     *
     * @param values the values
     * @return a set of double-key values
     */
    private static DoubleKeyIntVal[] getDoubleKeyIntVals(double[] values) {
        DoubleKeyIntVal[] vals = new DoubleKeyIntVal[values.length];
        for (int i = 0; i < values.length; ++i) {
            vals[i] = new DoubleKeyIntVal(values[i], i);
        }
        return vals;
    }

    /**
     * Search a 1-D distribution of preferred points within a set of <i> pts
     * </i>, where the search points are Euclidean distances computed from the
     * origin to all points.
     * <p/>
     * The point closest to the origin is at one distance extreme and the point
     * furthest from the origin is at the other extreme; the preferred points
     * are picked evenly across the sorted distances.
     *
     * @param pts           the <i>pts</i> to search
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @return the retrieved Euclidean distribution preferred points with <i>pts
     *         </i>
     * @throws Exception if problems arise
     * @see #getDistribPoints(DoubleKeyIntVal[], int)
     */
    public static int[] getEuclidDistribPoints(double[][] pts, int maxNumPrefPts)
            throws Exception {
        return getEuclidDistribPoints(pts, pts.length, maxNumPrefPts);
    }

    /**
     * Search a 1-D distribution of points within a set of <i> pts</i>,
     * computing Euclidean distances from the origin to all points.
     * <p/>
     * The point closest to the origin is at one distance extreme and the point
     * furthest from the origin is at the other extreme; the preferred points
     * are picked evenly across the sorted distances.
     *
     * @param pts           the <i>pts</i> to search
     * @param numUsedPts    the number of points that are used from <i>pts</i>
     * @param maxNumPrefPts the maximum number of preferred <i>pts</i>
     * @return the retrieved Euclidean distribution of preferred points in <i>pts
     *         </i>. May be null if <i> numUsedPts</i> &gt; actual number of
     *         <i>pts</i>, <i> numUsedPts</i> &lt; 1, <i>pts</i> has no features
     *         or <i>maxNumPrefPts</i> &lt; 1
     * @throws Exception if problems arise
     * @see #getDistribPoints(DoubleKeyIntVal[], int)
     * @see UserToolkit#dist(double[], double[])
     */
    public static int[] getEuclidDistribPoints(double[][] pts, int numUsedPts,
                                               int maxNumPrefPts) throws Exception {
        if (numUsedPts < 1 || numUsedPts > pts.length) {
            return null;
        }
        int numSigs = pts[0].length;
        if (numSigs < 1) {
            return null;
        }
        if (maxNumPrefPts < 1) {
            return null;
        }
        double[] origin = new double[numSigs];
        for (int i = 0; i < numSigs; ++i) {
            origin[i] = 0;
        }
        DoubleKeyIntVal dists[] = new DoubleKeyIntVal[numUsedPts];
        for (int i = 0; i < numUsedPts; ++i) {
            // Keys are distances from the origin, so selection starts at the point nearest it.
            dists[i] = new DoubleKeyIntVal(UserToolkit.dist(pts[i], origin), i);
        }
        int distribIndices[] = getDistribPoints(dists, maxNumPrefPts);
        return distribIndices;
    }

    /**
     * Represents a cluster with a center and points that belong to the cluster
     */
    public static class Cluster implements Comparable<Cluster> {
        private double[] center = null;
        private ArrayList<Integer> ids = new ArrayList<Integer>();
        /**
         * idLookup mirrors ids for constant-time membership tests, and every change must update
         * both. ids keeps insertion order, which getID indexes.
         */
        private BitSet idLookup = new BitSet();
        private double testStat = Double.NaN;
        private Object testData = null;
        private double[] testStats;

        /**
         * Construct the Cluster
         */
        public Cluster() {
        }

        /**
         * Set cluster center
         *
         * @param centerIn center to set
         */
        public void setCenter(double[] centerIn) {
            center = centerIn;
        }

        /**
         * Get cluster center
         *
         * @return center in cluster
         */
        public double[] getCenter() {
            return center;
        }

        /**
         * Add point id to the cluster
         *
         * @param idIn add id (corresponds to a point in the set <i>pts</i>
         *             previously used) to this cluster
         * @return true if added to cluster
         */
        public boolean addID(int idIn) {
            BitSet bits = idLookup;
            // Duplicates are rejected, so each id appears at most once.
            if (bits.get(idIn) == true) {
                return false;
            } else {
                bits.set(idIn);
                ids.add(idIn);
                return true;
            }
        }

        /**
         * Remove point id belonging to the cluster
         *
         * @param idIn point id to remove from the cluster
         * @return true if cluster point removed
         */
        public boolean removeID(int idIn) {
            BitSet bits = idLookup;
            if (bits.get(idIn) == true) {
                bits.clear(idIn);
                // Casting to Object calls remove(Object) by value instead of remove(int) by
                // position.
                ids.remove((Object) Integer.valueOf(idIn));
                return true;
            } else {
                return false;
            }
        }

        /**
         * Remove all ids
         */
        public void removeIDs() {
            idLookup.clear();
            ids.clear();
        }

        /**
         * Test whether a specific cluster point exists
         *
         * @param idIn actual point id
         * @return true if exists
         */
        public boolean existsID(int idIn) {
            return idLookup.get(idIn);
        }

        /**
         * Get number of point ids in the cluster
         *
         * @return current number of cluster points
         */
        public int getNumPoints() {
            return ids.size();
        }

        /**
         * Get all cluster point ids
         *
         * @return cluster point ids
         */
        public int[] getIDs() {
            int[] a = new int[ids.size()];
            for (int i = 0; i < a.length; ++i) {
                a[i] = ids.get(i);
            }
            return a;
        }

        /**
         * Get cluster point id based on the specified cluster point index
         *
         * @param indx the cluster point index corresponding to a specific id
         *             value
         * @return cluster point id value or -1 if index does not exist
         */
        public int getID(int indx) {
            // An index out of range gives -1 instead of an exception.
            if (indx < 0 || indx >= getNumPoints()) {
                return -1;
            }
            return ids.get(indx);
        }

        /**
         * Set statistic value that may be used for sorting purposes
         *
         * @param testStatIn the test statistic of interest
         */
        public void setTestStat(double testStatIn) {
            testStat = testStatIn;
        }

        /**
         * Get statistic value
         *
         * @return the test statistic of interest
         */
        public double getTestStat() {
            return testStat;
        }

        /**
         * Set test statistical data that may be used later, i.e., store child
         * cluster centers while testing a single cluster. This may be any object
         * but this data is not part of the sort.
         *
         * @param testDataIn some <i>data</i> that needs to be associated with
         *                   this cluster
         */
        public void setTestData(Object testDataIn) {
            testData = testDataIn;
        }

        /**
         * Get test statistical data that may be used later, i.e., get child
         * cluster centers while testing a single cluster.
         *
         * @return object representing the test statistical data
         */
        public Object getTestData() {
            return testData;
        }

        /**
         * Set all test statistical values, i.e., the per-point test values.
         *
         * @param testStats all test statistics of interest
         */
        public void setTestStats(double[] testStats) {
            this.testStats = testStats;
        }

        /**
         * Get all the statistic values
         *
         * @return all test statistic of interest
         */
        public double[] getTestStats() {
            return testStats;
        }

        /**
         * Compare two Cluster objects by their test statistic
         *
         * @param cluster the cluster to compare to
         * @return -1 if less than, 0 if equal to, or 1 if greater than
         */
        public int compareTo(Cluster cluster) {
            double key1 = getTestStat();
            double key2 = cluster.getTestStat();
            // A NaN statistic compares equal to every value.
            return key1 < key2 ? -1 : key1 > key2 ? 1 : 0;
        }

        /**
         * Print elements in the Cluster
         */
        public String toString() {
            String s = " Cluster Centers \n (";
            for (int i = 0; i < center.length; ++i) {
                s += center[i] + ",";
            }
            // This drops the trailing comma.
            s = s.substring(0, s.length() - 1);
            s += ")";
            s += "\n";
            s += "# Points present: " + idLookup.cardinality() + "\n";
            s += "AD test stat used \n";
            s += " Test stat value: " + testStat + "\n";
            return s;
        }
    }

    /**
     * Pairs a sort key with the index it came from; only the key decides the order.
     */
    private static class DoubleKeyIntVal implements
            Comparable<DoubleKeyIntVal> {
        double key;
        int val;

        public DoubleKeyIntVal() {
        }

        public DoubleKeyIntVal(double keyIn, int valIn) {
            key = keyIn;
            val = valIn;
        }

        public void setKey(double keyIn) {
            key = keyIn;
        }

        public double getKey() {
            return key;
        }

        public void setVal(int valIn) {
            val = valIn;
        }

        public int getVal() {
            return val;
        }

        public int compareTo(DoubleKeyIntVal keyVal) {
            double key1 = getKey();
            double key2 = keyVal.getKey();
            return key1 < key2 ? -1 : key1 > key2 ? 1 : 0;
        }
    }

    /**
     * The integer counterpart, used to order clusters by their sample allotment.
     */
    private static class IntKeyIntVal implements Comparable<IntKeyIntVal> {
        int key;
        int val;

        public IntKeyIntVal() {
        }

        public IntKeyIntVal(int keyIn, int valIn) {
            key = keyIn;
            val = valIn;
        }

        public void setKey(int keyIn) {
            key = keyIn;
        }

        public int getKey() {
            return key;
        }

        public void setVal(int valIn) {
            val = valIn;
        }

        public int getVal() {
            return val;
        }

        public int compareTo(IntKeyIntVal keyVal) {
            int key1 = getKey();
            int key2 = keyVal.getKey();
            return key1 < key2 ? -1 : key1 > key2 ? 1 : 0;
        }
    }
}
