package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDLibCore;

/**
 * deviceUpdatedFilterMode is overloaded on two enum types. Calling it with a bare null literal is
 * ambiguous and needs a cast to pick one overload.
 */
@Deprecated
public interface EDPeripheralFilterModeListener {
    /**
     *  Callback interface providing information about a device's updated Filter Mode.
     * @param filterMode the updated filter mode.
     */
    void deviceUpdatedFilterMode(EDLibCore.EDCore2FilterMode filterMode);
    /**
     *  Callback interface providing information about a device's updated Filter Mode.
     * @param filterMode the updated filter mode.
     */
    void deviceUpdatedFilterMode(EDLibCore.EDDuoFilterMode filterMode);
    /**
     * Callback interface providing information about a device's updated active noise cancelling status.
     * @param activeNoiseCancelling whether active noise cancelling is enabled.
     */
    void deviceUpdatedANC(boolean activeNoiseCancelling);
}
