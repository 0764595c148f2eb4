/*
 * Binary multipliers: toBytes(5) on MB gives 5 × 1,048,576 = 5,242,880 bytes.
 */
package msh.app.lib;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Unit of a size value.
 */
@Getter
@AllArgsConstructor
public enum SizeUnit {
    B(1L),
    KB(1024L),
    MB(1024L * 1024L),
    GB(1024L * 1024L * 1024L);

    private final long bytes;

    public long toBytes(long value) {
        return value * bytes;
    }
}
