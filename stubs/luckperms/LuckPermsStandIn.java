// Stand-in for the LuckPerms plug-in (stubs/ only, never in the plug-in jar), which no registry serves.
// It holds each player's nodes as LuckPerms does ("lp user NAME permission set NODE"; a group as the
// node "group.GROUP", as "lp user NAME parent add GROUP" stores it), registers its API where
// LuckPermsProvider.get() finds it, and answers only the calls LuckPermsStaffResolver makes.
package luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

public final class LuckPermsStandIn {
    private final Map<UUID, Set<String>> nodes = new HashMap<>();

    public LuckPermsStandIn() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, answer(LuckPerms.class, "getUserManager",
                manager -> answer(UserManager.class, "getUser", user -> user((UUID) user[0]))));
    }

    public void addNode(UUID player, String node) {
        nodes.computeIfAbsent(player, id -> new HashSet<>()).add(node);
    }

    /** LuckPerms holds no user for a player it has no data for. */
    private User user(UUID player) {
        Set<String> held = nodes.get(player);
        return held == null ? null : answer(User.class, "getCachedData",
                data -> answer(CachedDataManager.class, "getPermissionData",
                        permissions -> answer(CachedPermissionData.class, "checkPermission",
                                node -> Tristate.of(held.contains(node[0])))));
    }

    /** An implementation of the interface whose one method, the one named, gives the result for its arguments. */
    private static <T> T answer(Class<T> type, String method, Function<Object[], Object> result) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, called, args) -> {
            if (!called.getName().equals(method)) throw new UnsupportedOperationException(called.getName());
            return result.apply(args);
        }));
    }
}
