// Stand-in for the push SDK's alias callback type; callers pass null, so it has no members.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
