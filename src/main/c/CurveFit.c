/*
 * Native part of com.solralia.core.CurveFit: least-squares fit of the formula of a relation
 * (plugin.predmodel.Relation, the FUNC_* predictive models) to calibration data.
 * Formulas linear in their coefficients are solved by linear least squares (Householder QR).
 * The others are fitted by Levenberg-Marquardt, started from a linearised fit or from a grid
 * over their nonlinear coefficients with the linear ones solved for each grid point.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAXP 8

/*
 * One role a coefficient: 'l' linear, 't' coefficient of a formula fitted first in linearised
 * form, and the start values of nonlinear coefficients: 'c' centre within x, 's'/'S' signed scale
 * of x/y, 'w' width of x, 'e' exponent, 'k' shape exponent.
 */
typedef struct { int type; int nx; const char *roles; } relation;

static const relation RELATIONS[] = {
	{0, 1, ""}, {1, 1, "ll"}, {3, 1, "ll"}, {4, 1, "ll"}, {7, 1, "ll"}, {12, 1, "ll"},
	{15, 1, "ll"}, {17, 1, "ll"}, {18, 1, "ll"}, {20, 1, "ll"}, {59, 1, "tt"}, {64, 1, "tt"},
	{70, 1, "tt"}, {80, 1, "tt"}, {83, 1, "tt"}, {91, 1, "tt"}, {104, 1, "tt"},
	{1006, 1, "lll"}, {1060, 1, "lll"}, {2028, 1, "llll"}, {2050, 1, "llll"},
	{2148, 1, "llll"}, {2186, 1, "llll"}, {4304, 1, "lllll"}, {4360, 1, "lllll"},
	{4365, 1, "lllll"}, {4420, 1, "lllll"}, {4453, 1, "lllll"}, {8002, 1, "lls"},
	{8039, 1, "llcwk"}, {8078, 1, "llcs"}, {10001, 2, "lll"}, {10002, 2, "llll"},
	{10003, 2, "lllll"}, {10004, 2, "llllll"}, {10005, 2, "lllllll"}, {10006, 2, "lll"},
	{10011, 2, "lll"}, {10012, 2, "llll"}, {10016, 2, "llll"}, {10017, 2, "lllll"},
	{10021, 2, "llll"}, {10026, 2, "llll"}, {10081, 2, "lll"}, {10082, 2, "llll"},
	{10086, 2, "lll"}, {12146, 2, "llsS"}, {12152, 2, "lllS"}, {12158, 2, "llee"},
	{12162, 2, "llele"}, {12164, 2, "llle"}, {20001, 2, "ll"}, {20012, 2, "ll"}
};

/* Values of the terms the linear coefficients multiply, in coefficient order, given p. */
static void basis(int type, const double *v, const double *p, double *f)
{
	double x = v[0], y = v[1];
	int i;
	f[0] = 1.0;
	switch (type) {
	case 1: f[1] = x; break;
	case 3: f[1] = x*sqrt(x); break;
	case 4: f[1] = x*x; break;
	case 7: f[1] = x*x*x; break;
	case 12: f[1] = sqrt(x); break;
	case 15: f[1] = 1.0/sqrt(x); break;
	case 17: f[1] = 1.0/x; break;
	case 18: f[1] = 1.0/(x*sqrt(x)); break;
	case 20: f[1] = 1.0/(x*x); break;
	case 1006: f[1] = x; f[2] = x*x*x; break;
	case 1060: f[1] = x*x; f[2] = x*x*x; break;
	case 2028: f[1] = x; f[2] = x*sqrt(x); f[3] = sqrt(x); break;
	case 2050: f[1] = x; f[2] = x*x; f[3] = 1.0/x; break;
	case 2148: f[1] = x; f[2] = sqrt(x); f[3] = 1.0/sqrt(x); break;
	case 2186: f[1] = x; f[2] = x*sqrt(x); f[3] = 1.0/(x*x); break;
	case 4304: f[1] = x; f[2] = x*sqrt(x); f[3] = 1.0/sqrt(x); f[4] = log(x)/x; break;
	case 4360: f[1] = x; f[2] = x*x; f[3] = x*x*x; f[4] = sqrt(x); break;
	case 4365: f[1] = x; f[2] = x*x; f[3] = x*x*x; f[4] = 1.0/x; break;
	case 4420: f[1] = x; f[2] = x*x; f[3] = sqrt(x); f[4] = 1.0/x; break;
	case 4453: f[1] = x; f[2] = x*x; f[3] = 1.0/x; f[4] = 1.0/(x*x); break;
	case 8002: f[1] = exp(-(x/p[2])); break;
	case 8039: f[1] = exp(-0.5*pow(fabs(x - p[2])/p[3], p[4])); break;
	case 8078: f[1] = (atan((x - p[2])/p[3]) + M_PI/2)/M_PI; break;
	case 10001: case 10002: case 10003: case 10004: case 10005:
		f[1] = x; f[2] = y;
		for (i = 3; i <= type - 9998; i++) f[i] = f[i - 1]*y;
		break;
	case 10006: f[1] = x; f[2] = log(y); break;
	case 10011: f[1] = x; f[2] = 1.0/y; break;
	case 10012: f[1] = x; f[2] = 1.0/y; f[3] = 1.0/(y*y); break;
	case 10016: f[1] = x; f[2] = x*x; f[3] = y; break;
	case 10017: f[1] = x; f[2] = x*x; f[3] = y; f[4] = y*y; break;
	case 10021: f[1] = x; f[2] = x*x; f[3] = log(y); break;
	case 10026: f[1] = x; f[2] = x*x; f[3] = 1.0/y; break;
	case 10081: f[1] = log(x); f[2] = log(y); break;
	case 10082: f[1] = log(x); f[2] = log(y); f[3] = log(y)*log(y); break;
	case 10086: f[1] = log(x); f[2] = 1.0/y; break;
	case 12146: f[1] = exp(-x/p[2])*exp(-y/p[3]); break;
	case 12152: f[1] = x; f[2] = exp(-y/p[3]); break;
	case 12158: f[1] = pow(x, p[2])*pow(y, p[3]); break;
	case 12162: f[1] = pow(x, p[2]); f[2] = pow(y, p[4]); break;
	case 12164: f[1] = x; f[2] = pow(y, p[3]); break;
	case 20001: f[1] = x - y; break;
	case 20012: f[1] = sqrt(x - y); break;
	}
}

/* The formula of the relation, as the matching FUNC_* class predicts it. */
static double model(const relation *r, const double *v, const double *p)
{
	double x = v[0], f[MAXP], z = 0.0, t;
	int i, j = 0;
	switch (r->type) {
	case 0: return x;
	case 59: return 1.0/(p[0] + p[1]/x);
	case 64: t = p[0] + p[1]*x; return t*t;
	case 70: t = p[0] + p[1]*x*x*x; return t*t;
	case 80: t = p[0] + p[1]/x; return t*t;
	case 83: t = p[0] + p[1]/(x*x); return t*t;
	case 91: return sqrt(p[0] + p[1]/(x*x*x));
	case 104: return sqrt(p[0] + p[1]/(x*x));
	}
	basis(r->type, v, p, f);
	for (i = 0; r->roles[i]; i++)
		if (r->roles[i] == 'l') z += p[i]*f[j++];
	return z;
}

/* The linearised form g(y) = a + b*h(x) of the 't' formulas: fills g and h. */
static void linearise(int type, double x, double y, double *g, double *h)
{
	switch (type) {
	case 59: *g = 1.0/y; *h = 1.0/x; break;
	case 64: *g = sqrt(y); *h = x; break;
	case 70: *g = sqrt(y); *h = x*x*x; break;
	case 80: *g = sqrt(y); *h = 1.0/x; break;
	case 83: *g = sqrt(y); *h = 1.0/(x*x); break;
	case 91: *g = y*y; *h = 1.0/(x*x*x); break;
	default: *g = y*y; *h = 1.0/(x*x); break;
	}
}

/*
 * Least-squares solution s of a*s = b (a is n x k, row-major; both are overwritten) by
 * Householder QR on unit-norm columns. Returns -1 when a is rank deficient or not finite.
 */
static int lsq(int n, int k, double *a, double *b, double *s)
{
	double cn[MAXP], rd[MAXP], nrm, t;
	int i, j, c;
	if (n < k) return -1;
	for (c = 0; c < k; c++) {
		for (nrm = 0, i = 0; i < n; i++) nrm = hypot(nrm, a[i*k + c]);
		if (!(nrm > 0) || !isfinite(nrm)) return -1;
		for (i = 0; i < n; i++) a[i*k + c] /= nrm;
		cn[c] = nrm;
	}
	for (c = 0; c < k; c++) {
		for (nrm = 0, i = c; i < n; i++) nrm = hypot(nrm, a[i*k + c]);
		if (!(nrm > 1e-10)) return -1;
		if (a[c*k + c] < 0) nrm = -nrm;
		for (i = c; i < n; i++) a[i*k + c] /= nrm;
		a[c*k + c] += 1.0;
		for (j = c + 1; j < k; j++) {
			for (t = 0, i = c; i < n; i++) t += a[i*k + c]*a[i*k + j];
			t = -t/a[c*k + c];
			for (i = c; i < n; i++) a[i*k + j] += t*a[i*k + c];
		}
		for (t = 0, i = c; i < n; i++) t += a[i*k + c]*b[i];
		t = -t/a[c*k + c];
		for (i = c; i < n; i++) b[i] += t*a[i*k + c];
		rd[c] = -nrm;
	}
	for (c = k - 1; c >= 0; c--) {
		s[c] = b[c]/rd[c];
		for (i = 0; i < c; i++) b[i] -= s[c]*a[i*k + c];
	}
	for (c = 0; c < k; c++) s[c] /= cn[c];
	return 0;
}

static double chi2(const relation *r, int n, const double *v, const double *y, const double *p)
{
	double c = 0.0, d;
	int i;
	for (i = 0; i < n; i++) {
		d = y[i] - model(r, v + 2*i, p);
		c += d*d;
	}
	return isfinite(c) ? c : INFINITY;
}

/* Solves for the linear coefficients of p with the others held; returns the chi-square. */
static double solve_linear(const relation *r, int n, const double *v, const double *y, double *p,
	double *a, double *b)
{
	double f[MAXP], s[MAXP];
	int i, j, k = 0;
	for (j = 0; r->roles[j]; j++) if (r->roles[j] == 'l') k++;
	for (i = 0; i < n; i++) {
		basis(r->type, v + 2*i, p, f);
		memcpy(a + i*k, f, k*sizeof(double));
		b[i] = y[i];
	}
	if (lsq(n, k, a, b, s)) return INFINITY;
	for (i = 0, j = 0; r->roles[j]; j++) if (r->roles[j] == 'l') p[j] = s[i++];
	return chi2(r, n, v, y, p);
}

/* Start values of nonlinear coefficients for a role: fills c, returns their count. */
static int candidates(char role, const double *lo, const double *hi, double *c)
{
	static const double SCALES[] = {0.1, 0.3, 1, 3, 10};
	static const double EXPONENTS[] = {-2, -1, -0.5, 0.5, 1, 1.5, 2, 3};
	int col = role == 'S', i, m = 0;
	double range = hi[col] - lo[col];
	if (!(range > 0)) range = fabs(hi[col]) > 0 ? fabs(hi[col]) : 1.0;
	switch (role) {
	case 'c': for (i = 0; i < 5; i++) c[m++] = lo[0] + range*(0.1 + 0.2*i); break;
	case 's': case 'S':
		for (i = 0; i < 5; i++) { c[m++] = SCALES[i]*range; c[m++] = -SCALES[i]*range; }
		break;
	case 'w': for (i = 0; i < 4; i++) c[m++] = SCALES[i]*range/3; break;
	case 'e': for (i = 0; i < 8; i++) c[m++] = EXPONENTS[i]; break;
	case 'k': c[m++] = 1; c[m++] = 2; c[m++] = 4; break;
	}
	return m;
}

/* Levenberg-Marquardt minimisation of the chi-square over all np coefficients of p. */
static double levenberg_marquardt(const relation *r, int n, int np, const double *v,
	const double *y, double *p, double chi)
{
	double *a = malloc((n + np)*np*sizeof(double)), *b = malloc((n + np)*sizeof(double));
	double pn[MAXP], d[MAXP], lambda = 1e-3, h, fp, fm, cn;
	int i, j, it;
	for (it = 0; it < 500 && lambda < 1e15; it++) {
		for (j = 0; j < np; j++) {
			memcpy(pn, p, np*sizeof(double));
			h = 1e-7*(fabs(p[j]) > 1e-3 ? fabs(p[j]) : 1e-3);
			for (i = 0; i < n; i++) {
				pn[j] = p[j] + h; fp = model(r, v + 2*i, pn);
				pn[j] = p[j] - h; fm = model(r, v + 2*i, pn);
				a[i*np + j] = (fp - fm)/(2*h);
			}
		}
		for (i = 0; i < n; i++) b[i] = y[i] - model(r, v + 2*i, p);
		memset(a + n*np, 0, np*np*sizeof(double));
		memset(b + n, 0, np*sizeof(double));
		for (j = 0; j < np; j++) {
			for (cn = 0, i = 0; i < n; i++) cn = hypot(cn, a[i*np + j]);
			a[(n + j)*np + j] = sqrt(lambda)*(cn > 0 ? cn : 1.0);
		}
		if (lsq(n + np, np, a, b, d)) { lambda *= 10; continue; }
		for (j = 0; j < np; j++) pn[j] = p[j] + d[j];
		cn = chi2(r, n, v, y, pn);
		if (cn < chi) {
			int done = chi - cn <= 1e-14*chi;
			memcpy(p, pn, np*sizeof(double));
			chi = cn;
			lambda /= 10;
			if (done) break;
		} else
			lambda *= 10;
	}
	free(a);
	free(b);
	return chi;
}

/* Fits relation r to the n rows of v (2 values a row) and y; fills p. Returns the chi-square. */
static double fit(const relation *r, int n, int np, const double *v, const double *y, double *p)
{
	double *a = malloc(n*MAXP*sizeof(double)), *b = malloc(n*sizeof(double));
	double lo[2], hi[2], cand[MAXP][10], best[MAXP], chi = INFINITY, c;
	int idx[MAXP] = {0}, cnt[MAXP], i, j, nonlinear = 0;
	for (j = 0; j < 2; j++) {
		lo[j] = hi[j] = v[j];
		for (i = 1; i < n; i++) {
			if (v[2*i + j] < lo[j]) lo[j] = v[2*i + j];
			if (v[2*i + j] > hi[j]) hi[j] = v[2*i + j];
		}
	}
	if (r->roles[0] == 't') {
		/* Linearised start for the two-coefficient formulas; rows it cannot use are left out. */
		int m = 0;
		for (i = 0; i < n; i++) {
			double g, h;
			linearise(r->type, v[2*i], y[i], &g, &h);
			if (!isfinite(g) || !isfinite(h)) continue;
			a[2*m] = 1.0; a[2*m + 1] = h; b[m++] = g;
		}
		if (lsq(m, 2, a, b, p) == 0) chi = chi2(r, n, v, y, p);
		nonlinear = 1;
	} else {
		for (j = 0; j < np; j++) {
			cnt[j] = r->roles[j] == 'l' ? 1 : candidates(r->roles[j], lo, hi, cand[j]);
			if (r->roles[j] != 'l') nonlinear = 1;
		}
		/* Every combination of the start values, with the linear coefficients solved. */
		for (;;) {
			for (j = 0; j < np; j++) if (r->roles[j] != 'l') p[j] = cand[j][idx[j]];
			c = solve_linear(r, n, v, y, p, a, b);
			if (c < chi) { chi = c; memcpy(best, p, np*sizeof(double)); }
			for (j = 0; j < np && ++idx[j] == cnt[j]; j++) idx[j] = 0;
			if (j == np) break;
		}
		if (isfinite(chi)) memcpy(p, best, np*sizeof(double));
	}
	free(a);
	free(b);
	if (nonlinear && isfinite(chi)) chi = levenberg_marquardt(r, n, np, v, y, p, chi);
	return chi;
}

static jint fail(JNIEnv *env, const char *msg)
{
	jclass ex = (*env)->FindClass(env, "java/lang/ArithmeticException");
	if (ex) (*env)->ThrowNew(env, ex, msg);
	return -1;
}

/*
 * int CurveFit.fit_relation(double[][] x, double[] y, int type, double[] coeffs, double[] stats):
 * fits the coefficients of relation type to the rows of x and y. stats[0] is the chi-square and
 * stats[1] the coefficient of determination.
 */
JNIEXPORT jint JNICALL Java_com_solralia_core_CurveFit_fit_1relation(JNIEnv *env, jclass cls,
	jobjectArray jx, jdoubleArray jy, jint type, jdoubleArray jcoeffs, jdoubleArray jstats)
{
	const relation *r = NULL;
	double p[MAXP] = {0}, *v, *y, chi, mean = 0.0, sst = 0.0, stats[2];
	int i, n, np;
	for (i = 0; i < (int)(sizeof(RELATIONS)/sizeof(RELATIONS[0])); i++)
		if (RELATIONS[i].type == type) r = &RELATIONS[i];
	if (r == NULL) return fail(env, "Unknown relation type");
	if (jx == NULL || jy == NULL || jcoeffs == NULL || jstats == NULL)
		return fail(env, "Missing fit argument");
	np = (int)strlen(r->roles);
	if ((*env)->GetArrayLength(env, jcoeffs) != np)
		return fail(env, "Wrong number of coefficients for the relation");
	if ((*env)->GetArrayLength(env, jstats) < 2) return fail(env, "Stats array too short");
	n = (*env)->GetArrayLength(env, jy);
	if ((*env)->GetArrayLength(env, jx) != n) return fail(env, "x and y differ in length");
	if (n < np || n < 1) return fail(env, "Too few data points to fit the relation");
	v = calloc(2*n, sizeof(double));
	y = malloc(n*sizeof(double));
	(*env)->GetDoubleArrayRegion(env, jy, 0, n, y);
	for (i = 0; i < n; i++) {
		jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, jx, i);
		if (row == NULL || (*env)->GetArrayLength(env, row) < r->nx) {
			free(v);
			free(y);
			return fail(env, "Too few independent values in a data row");
		}
		(*env)->GetDoubleArrayRegion(env, row, 0, r->nx, v + 2*i);
		(*env)->DeleteLocalRef(env, row);
	}
	chi = fit(r, n, np, v, y, p);
	for (i = 0; i < n; i++) mean += y[i]/n;
	for (i = 0; i < n; i++) sst += (y[i] - mean)*(y[i] - mean);
	free(v);
	free(y);
	if (!isfinite(chi)) return fail(env, "Unable to fit the relation to the data");
	stats[0] = chi;
	stats[1] = sst > 0 ? 1.0 - chi/sst : 1.0;
	(*env)->SetDoubleArrayRegion(env, jcoeffs, 0, np, p);
	(*env)->SetDoubleArrayRegion(env, jstats, 0, 2, stats);
	return 0;
}
