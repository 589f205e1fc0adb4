package com.solralia.core;

/**
 * This is the extension to <code>BoundParamPrognosticModel</code> for hybrid
 * parametric prognostic model implementations, which provide capabilities of
 * both bound and normal parameters.
 *
 * @see com.solralia.core.BoundParamPrognosticModel
 */
public abstract class HybridParamPrognosticModel extends BoundParamPrognosticModel{
}
