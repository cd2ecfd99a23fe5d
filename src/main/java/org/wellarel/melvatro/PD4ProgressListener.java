package org.wellarel.melvatro;

import com.melvatro.ProgressListener;

/**
 * Receives progress updates of a render started through MELVATRO, see
 * MELVATRO.monitorProgress.
 */
public interface PD4ProgressListener extends ProgressListener {
}
