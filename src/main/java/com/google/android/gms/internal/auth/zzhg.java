/*
 * Reads and writes double, float and boolean fields at an offset in a target object through the
 * Unsafe handed to zzhh. Floats and doubles go through the inherited int and long accessors as bit
 * patterns, and booleans are delegated to zzhi.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhh {
    zzhg(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object target, long offset) {
        return Double.longBitsToDouble(zzj(target, offset));
    }

    @Override
    public final float zzb(Object target, long offset) {
        return Float.intBitsToFloat(zzi(target, offset));
    }

    @Override
    public final void zzc(Object target, long offset, boolean value) {
        // The branch on zzhi.zza matches the one in zzf, so booleans are written and read through
        // the same pair of zzhi helpers.
        if (zzhi.zza) {
            zzhi.access$3400(target, offset, value);
        } else {
            zzhi.access$3700(target, offset, value);
        }
    }

    @Override
    public final void zzd(Object target, long offset, double value) {
        zzn(target, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void zze(Object target, long offset, float value) {
        // floatToIntBits maps every NaN to one canonical bit pattern, so a NaN payload does not
        // survive a write.
        zzm(target, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean zzf(Object target, long offset) {
        if (zzhi.zza) {
            return zzhi.zzq(target, offset);
        }
        return zzhi.zzr(target, offset);
    }
}
