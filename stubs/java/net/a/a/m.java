// Stand-in for the native-ad SDK's ad-template type, called under the shrunken name net.a.a.m (no real name fits clearly): the app's holders implement it to be registered with net.a.a.i.
package net.a.a;

public interface m {
}
