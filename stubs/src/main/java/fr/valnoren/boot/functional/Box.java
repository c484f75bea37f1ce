// Stand-in for the in-house framework's mutable holder (fr.valnoren.boot).
package fr.valnoren.boot.functional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Holds one value that can be replaced (non-final so that scoped beans of it can be proxied). */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Box<T> {

    private T value;
}
