/*
 * A three-part version number. Two versions are equal when major, minor and patch all match.
 * toString prints all three parts joined by dots.
 */
package msh.lib.base;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import msh.lib.base.iface.IVersionInfo;

/**
 * A semantic version value. The no-argument constructor lets Jackson read it back from the license file.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class VersionInfo implements IVersionInfo {

    private int major;
    private int minor;
    private int patch;

    @Override
    public String toString(int parts) {
        int[] numbers = {major, minor, patch};
        // The part count is clamped to 1..3: for 2.5.1, toString(2) gives 2.5, toString(0) gives 2
        // and toString(5) gives 2.5.1.
        return IntStream.range(0, Math.max(1, Math.min(parts, numbers.length)))
                .mapToObj(i -> String.valueOf(numbers[i]))
                .collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        return toString(3);
    }

}
