/*
 * Replacement for Conceal's Entity: the name that a value is bound to. Crypto authenticates it as
 * associated data, so a value encrypted for one entity does not decrypt for another.
 */
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final byte[] bytes;

    private Entity(String name) {
        this.bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
