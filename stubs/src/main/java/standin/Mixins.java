// Stand-in for Forge's mixin loader: indexes the @Inject handlers of each mixin config and calls them where the host methods say.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    private record Handler(String targetMethod, String at, boolean cancellable, Method method) {
    }

    /** Handlers by target class name, in config order. */
    private static final Map<String, List<Handler>> HANDLERS = new HashMap<>();

    private Mixins() {
    }

    /** Reads one mixin config from the loader and indexes the handlers of every class it lists. */
    public static void load(ClassLoader loader, String config) throws IOException, ClassNotFoundException {
        JsonObject json;
        try (InputStream stream = loader.getResourceAsStream(config)) {
            if (stream == null) {
                throw new IOException("mixin config not found: " + config);
            }
            json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        // The client and server lists are indexed on either side, whereas Mixin applies them only
        // in the matching environment.
        for (String side : List.of("mixins", "client", "server")) {
            if (json.has(side)) {
                for (JsonElement name : json.getAsJsonArray(side)) {
                    index(loader, pkg + "." + name.getAsString());
                }
            }
        }
    }

    private static void index(ClassLoader loader, String className) throws IOException, ClassNotFoundException {
        Class<?> mixin = Class.forName(className, false, loader);
        List<String> targets = new ArrayList<>();
        List<Object[]> injects = new ArrayList<>();
        try (InputStream stream = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add(value instanceof Type type ? type.getClassName() : (String) value);
                                }
                            };
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                    Object[] inject = { methodName, descriptor, new ArrayList<String>(), "", false };
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            if (!annotation.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) {
                                return null;
                            }
                            injects.add(inject);
                            return injectVisitor(inject);
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        for (Object[] inject : injects) {
            Method method = find(mixin, (String) inject[0], (String) inject[1]);
            method.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<String> methods = (List<String>) inject[2];
            for (String target : targets) {
                for (String targetMethod : methods) {
                    HANDLERS.computeIfAbsent(target, ignored -> new ArrayList<>())
                            .add(new Handler(targetMethod, (String) inject[3], (Boolean) inject[4], method));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static AnnotationVisitor injectVisitor(Object[] inject) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                if (name.equals("cancellable")) {
                    inject[4] = value;
                }
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String ignored, Object value) {
                        if (name.equals("method")) {
                            ((List<String>) inject[2]).add((String) value);
                        }
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String ignored, String descriptor) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (name.equals("at") && key.equals("value")) {
                                    inject[3] = value;
                                }
                            }
                        };
                    }
                };
            }
        };
    }

    private static Method find(Class<?> type, String name, String descriptor) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
                return method;
            }
        }
        throw new IllegalStateException("no handler " + name + descriptor + " in " + type.getName());
    }

    /** Runs the HEAD handlers; true when one of them cancelled the call. */
    public static boolean head(Class<?> target, String method, Object... args) {
        CallbackInfo callback = new CallbackInfo(method, true);
        run(target, method, "HEAD", callback, args);
        return callback.isCancelled();
    }

    /** Runs the HEAD handlers of a method with a result; the returned callback holds any value a handler set. */
    public static <R> CallbackInfoReturnable<R> headReturnable(Class<?> target, String method, Object... args) {
        CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, true);
        run(target, method, "HEAD", callback, args);
        return callback;
    }

    /** Runs the TAIL handlers. */
    public static void tail(Class<?> target, String method, Object... args) {
        run(target, method, "TAIL", new CallbackInfo(method, false), args);
    }

    /** Runs the RETURN handlers with the value about to be returned; gives back the value to return. */
    public static <R> R returning(Class<?> target, String method, R value, Object... args) {
        CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, true, value);
        run(target, method, "RETURN", callback, args);
        return callback.getReturnValue();
    }

    private static void run(Class<?> target, String method, String at, CallbackInfo callback, Object[] args) {
        for (Handler handler : HANDLERS.getOrDefault(target.getName(), List.of())) {
            // The method string must equal the name the host passes, so a selector that carries a
            // descriptor never matches here, unlike in Mixin.
            if (!handler.targetMethod().equals(method) || !handler.at().equals(at)
                    || handler.method().getParameterCount() != args.length + 1) {
                continue;
            }
            Object[] withCallback = new Object[args.length + 1];
            System.arraycopy(args, 0, withCallback, 0, args.length);
            withCallback[args.length] = callback;
            try {
                // Handlers are called with no instance, so only static handlers work here, whereas
                // Mixin also runs instance handlers on the target object.
                handler.method().invoke(null, withCallback);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
            if (callback.isCancelled()) {
                return;
            }
        }
    }
}
