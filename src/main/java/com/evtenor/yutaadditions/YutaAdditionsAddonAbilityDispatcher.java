/*
 * Finds add-on ability procedures inside installed mod files and calls them by reflection when a
 * player uses a custom ability slot or releases a technique. refreshInstalledAddons reads every
 * class of each non-skipped mod file with ASM: DispatchVisitor records technique names, cast
 * classes (Ability1Procedure to Ability6Procedure), release classes (AbilityUnpressProcedure) and
 * their execute descriptors into one ScanResult per file. ScanResult links each cast or release to
 * a technique and writes Invokers into two maps. execute and release look up those maps, so they
 * find nothing until a refresh has run.
 */
package com.evtenor.yutaadditions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class YutaAdditionsAddonAbilityDispatcher {
	/**
	 * Six custom ability ids, one per slot 1 to 6; customSlotForAbility and copyTo convert between
	 * the two.
	 */
	public static final int FIRST_CUSTOM_ABILITY_ID = 113;
	public static final int LAST_CUSTOM_ABILITY_ID = 118;

	/**
	 * JVM descriptors of the static void execute signatures that Invoker can call; each ends in V
	 * for a void return.
	 */
	private static final String EXECUTE_WORLD_XYZ_ENTITY = "(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V";
	private static final String EXECUTE_WORLD_XZ_ENTITY = "(Lnet/minecraft/world/level/LevelAccessor;DDLnet/minecraft/world/entity/Entity;)V";
	private static final String EXECUTE_WORLD_ENTITY = "(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V";
	private static final String EXECUTE_ENTITY = "(Lnet/minecraft/world/entity/Entity;)V";

	/**
	 * A mod file is skipped only when every mod it declares is in this set.
	 */
	private static final Set<String> SKIPPED_MOD_IDS = Set.of(
			"minecraft",
			"forge",
			"javafml",
			"fmlcore",
			"mclanguage",
			"lowcodefml",
			"cursedfate",
			"yuta_additions");

	/**
	 * Both maps are replaced as a whole by refreshInstalledAddons and start empty, so lookups
	 * before the first refresh find nothing.
	 */
	private static Map<YutaAdditionsAbilityKey, Invoker> castInvokers = Map.of();
	private static Map<String, Invoker> releaseInvokers = Map.of();

	private YutaAdditionsAddonAbilityDispatcher() {
	}

	/**
	 * Builds into fresh maps and publishes immutable copies at the end. A RuntimeException stops
	 * the scan of the remaining files but still publishes what was found. When two files produce
	 * the same key, the later file's invoker wins.
	 */
	public static synchronized void refreshInstalledAddons() {
		Map<YutaAdditionsAbilityKey, Invoker> casts = new LinkedHashMap<>();
		Map<String, Invoker> releases = new LinkedHashMap<>();

		try {
			for (IModFileInfo modFile : ModList.get().getModFiles()) {
				if (shouldSkip(modFile)) {
					continue;
				}
				ScanResult result = scanPath(modFile.getFile().getFilePath());
				result.copyTo(casts, releases);
			}
		} catch (RuntimeException exception) {
			YutaAdditionsMod.LOGGER.warn("could not scan installed Cursed Fate add-on ability dispatchers", exception);
		}

		castInvokers = Map.copyOf(casts);
		releaseInvokers = Map.copyOf(releases);
	}

	public static boolean hasCastInvoker(String technique, int abilityId) {
		return castInvoker(technique, abilityId).isPresent();
	}

	/**
	 * Returns false for a null player or an id with no invoker; otherwise returns what the invoker
	 * reports.
	 */
	public static boolean execute(ServerPlayer player, String technique, int abilityId, double x, double y, double z) {
		Optional<Invoker> invoker = castInvoker(technique, abilityId);
		if (player == null || invoker.isEmpty()) {
			return false;
		}
		return invoker.get().invoke(player, x, y, z);
	}

	/**
	 * Release invokers are keyed by technique alone, with no slot.
	 */
	public static boolean release(ServerPlayer player, String technique, double x, double y, double z) {
		if (player == null) {
			return false;
		}
		Invoker invoker = releaseInvokers.get(YutaAdditionsAbilityKey.normalize(technique));
		return invoker != null && invoker.invoke(player, x, y, z);
	}

	/**
	 * Example: 113 gives 1, 118 gives 6, and 112 or 119 gives 0.
	 */
	public static int customSlotForAbility(int abilityId) {
		return abilityId >= FIRST_CUSTOM_ABILITY_ID && abilityId <= LAST_CUSTOM_ABILITY_ID
				? abilityId - FIRST_CUSTOM_ABILITY_ID + 1
				: 0;
	}

	private static Optional<Invoker> castInvoker(String technique, int abilityId) {
		// Ids outside the custom range are rejected before any map lookup.
		if (customSlotForAbility(abilityId) <= 0) {
			return Optional.empty();
		}
		return Optional.ofNullable(castInvokers.get(YutaAdditionsAbilityKey.scoped(technique, abilityId)));
	}

	/**
	 * A file that declares no mods leaves the loop empty and returns true, so it is skipped.
	 */
	private static boolean shouldSkip(IModFileInfo modFile) {
		for (IModInfo modInfo : modFile.getMods()) {
			if (!SKIPPED_MOD_IDS.contains(modInfo.getModId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null path, or one that is neither a regular file nor a directory, gives an empty result.
	 */
	private static ScanResult scanPath(Path path) {
		ScanResult result = new ScanResult();
		if (path == null) {
			return result;
		}
		if (Files.isRegularFile(path)) {
			scanJar(path, result);
		} else if (Files.isDirectory(path)) {
			scanDirectory(path, result);
		}
		return result;
	}

	/**
	 * Failures on one entry are swallowed so the remaining classes are still read. If the jar
	 * cannot be opened, the result stays empty.
	 */
	private static void scanJar(Path path, ScanResult result) {
		try (ZipFile zipFile = new ZipFile(path.toFile())) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				if (!isClass(entry.getName())) {
					continue;
				}
				try (InputStream stream = zipFile.getInputStream(entry)) {
					scanClass(stream, result);
				} catch (IOException | RuntimeException ignored) {
				}
			}
		} catch (IOException ignored) {
		}
	}

	private static void scanDirectory(Path root, ScanResult result) {
		// Paths are collected into a list inside the walk's try-with-resources, so the stream is
		// closed after the classes are read.
		try (Stream<Path> paths = Files.walk(root)) {
			List<Path> classFiles = paths
					.filter(Files::isRegularFile)
					.filter(classPath -> isClass(root.relativize(classPath).toString()))
					.toList();
			for (Path path : classFiles) {
				try (InputStream stream = Files.newInputStream(path)) {
					scanClass(stream, result);
				} catch (IOException | RuntimeException ignored) {
				}
			}
		} catch (IOException ignored) {
		}
	}

	private static void scanClass(InputStream stream, ScanResult result) throws IOException {
		ClassReader reader = new ClassReader(stream);
		// Debug info and stack frames are skipped because the visitor only reads names, field
		// constants, field instructions and string constants.
		reader.accept(new DispatchVisitor(result), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
	}

	private static boolean isClass(String name) {
		// The check ignores case and normalises backslashes, so "A\B.CLASS" counts as a class.
		return name.replace('\\', '/').toLowerCase(Locale.ROOT).endsWith(".class");
	}

	/**
	 * Example: "x/procedures/Ability3Procedure" gives "3", so slot 3. "Ability7Procedure" is out
	 * of range and "Ability10Procedure" has two digits, so both give 0. "AbilityUnpressProcedure"
	 * also gives 0, which keeps release classes out of the cast slots.
	 */
	private static int abilitySlotFromOwner(String owner) {
		String simple = simpleName(owner);
		if (!simple.startsWith("Ability") || !simple.endsWith("Procedure")) {
			return 0;
		}
		String number = simple.substring("Ability".length(), simple.length() - "Procedure".length());
		if (number.length() != 1 || !Character.isDigit(number.charAt(0))) {
			return 0;
		}
		int slot = number.charAt(0) - '0';
		return slot >= 1 && slot <= 6 ? slot : 0;
	}

	private static boolean isReleaseOwner(String owner) {
		return "AbilityUnpressProcedure".equals(simpleName(owner));
	}

	private static boolean isTechniqueNameOwner(String owner) {
		return "TechniqueNameProcedure".equals(simpleName(owner));
	}

	private static String simpleName(String owner) {
		String normalized = owner == null ? "" : owner.replace('\\', '/');
		int index = normalized.lastIndexOf('/');
		return index >= 0 ? normalized.substring(index + 1) : normalized;
	}

	/**
	 * Example: "a/b/helpers/X" and "a/b/procedures/X" both give "a/b", "a/b/X" gives "a/b", and
	 * "X" gives "X". "/helpers/" is checked first and needs a leading slash, so a path beginning
	 * "helpers/" falls through to the last-slash rule.
	 */
	private static String moduleRoot(String owner) {
		String normalized = owner == null ? "" : owner.replace('\\', '/');
		int helpers = normalized.indexOf("/helpers/");
		if (helpers >= 0) {
			return normalized.substring(0, helpers);
		}
		int procedures = normalized.indexOf("/procedures/");
		if (procedures >= 0) {
			return normalized.substring(0, procedures);
		}
		int lastSlash = normalized.lastIndexOf('/');
		return lastSlash >= 0 ? normalized.substring(0, lastSlash) : normalized;
	}

	private static boolean supportedDescriptor(String descriptor) {
		return EXECUTE_WORLD_XYZ_ENTITY.equals(descriptor)
				|| EXECUTE_WORLD_XZ_ENTITY.equals(descriptor)
				|| EXECUTE_WORLD_ENTITY.equals(descriptor)
				|| EXECUTE_ENTITY.equals(descriptor);
	}

	/**
	 * For release candidates, slot is 0.
	 */
	private record Candidate(String owner, int slot, String descriptor, Set<String> referencedTechniqueOwners) {
	}

	private record Invoker(String owner, String descriptor) {
		/**
		 * The class is loaded by name on every call, and the descriptor decides the argument list;
		 * the x/z form drops y. Every execute is called with a null receiver, so it is reached as
		 * a static method. Any failure is logged and reported as false.
		 */
		private boolean invoke(ServerPlayer player, double x, double y, double z) {
			try {
				Class<?> type = Class.forName(owner.replace('/', '.'));
				if (EXECUTE_WORLD_XYZ_ENTITY.equals(descriptor)) {
					Method method = executeMethod(type, LevelAccessor.class, double.class, double.class, double.class, Entity.class);
					method.invoke(null, player.m_9236_(), x, y, z, player);
					return true;
				}
				if (EXECUTE_WORLD_XZ_ENTITY.equals(descriptor)) {
					Method method = executeMethod(type, LevelAccessor.class, double.class, double.class, Entity.class);
					method.invoke(null, player.m_9236_(), x, z, player);
					return true;
				}
				if (EXECUTE_WORLD_ENTITY.equals(descriptor)) {
					Method method = executeMethod(type, LevelAccessor.class, Entity.class);
					method.invoke(null, player.m_9236_(), player);
					return true;
				}
				if (EXECUTE_ENTITY.equals(descriptor)) {
					Method method = executeMethod(type, Entity.class);
					method.invoke(null, player);
					return true;
				}
				return false;
			} catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
				YutaAdditionsMod.LOGGER.warn("could not invoke copied add-on ability dispatcher {}", owner, exception);
				return false;
			}
		}

		/**
		 * Looks for a method of any visibility declared on the class itself, then for a public
		 * one, which may be inherited. setAccessible lets non-public methods be called.
		 */
		private static Method executeMethod(Class<?> type, Class<?>... parameterTypes) throws NoSuchMethodException {
			Method method;
			try {
				method = type.getDeclaredMethod("execute", parameterTypes);
			} catch (NoSuchMethodException ignored) {
				method = type.getMethod("execute", parameterTypes);
			}
			method.setAccessible(true);
			return method;
		}
	}

	/**
	 * One instance is used per mod file, so technique matching only sees classes from the same
	 * file.
	 */
	private static final class ScanResult {
		/**
		 * The ordering ignores case, so names that differ only in case count once; this matters
		 * for the size() == 1 checks below.
		 */
		private final Set<String> techniques = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		private final Map<String, String> techniquesByOwner = new HashMap<>();
		private final Map<String, Set<String>> techniquesByRoot = new HashMap<>();
		private final List<Candidate> casts = new ArrayList<>();
		private final List<Candidate> releases = new ArrayList<>();

		private void addTechnique(String owner, String rawTechnique) {
			String technique = CursedFateBridge.clean(rawTechnique);
			// Names shorter than 2 or longer than 60 characters after cleaning are dropped.
			if (technique.length() < 2 || technique.length() > 60) {
				return;
			}
			techniques.add(technique);
			// A blank or null owner is not indexed by owner, but the name is still filed under its
			// module root.
			if (owner != null && !owner.isBlank()) {
				techniquesByOwner.put(owner, technique);
			}
			techniquesByRoot
					.computeIfAbsent(moduleRoot(owner), ignored -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER))
					.add(technique);
		}

		private void addCast(String owner, int slot, String descriptor, Set<String> referencedTechniqueOwners) {
			// Candidates with a slot outside 1 to 6 or an unsupported descriptor are dropped. The
			// referenced owners are stored as an immutable copy.
			if (slot < 1 || slot > 6 || !YutaAdditionsAddonAbilityDispatcher.supportedDescriptor(descriptor)) {
				return;
			}
			casts.add(new Candidate(owner, slot, descriptor, Set.copyOf(referencedTechniqueOwners)));
		}

		private void addRelease(String owner, String descriptor, Set<String> referencedTechniqueOwners) {
			if (!YutaAdditionsAddonAbilityDispatcher.supportedDescriptor(descriptor)) {
				return;
			}
			releases.add(new Candidate(owner, 0, descriptor, Set.copyOf(referencedTechniqueOwners)));
		}

		// Resolution order: own technique, referenced owners, unique technique per module root, single technique in file.
		private Optional<String> techniqueFor(Candidate candidate) {
			String direct = techniquesByOwner.get(candidate.owner);
			if (direct != null) {
				return Optional.of(direct);
			}
			for (String referencedOwner : candidate.referencedTechniqueOwners) {
				String referenced = techniquesByOwner.get(referencedOwner);
				if (referenced != null) {
					return Optional.of(referenced);
				}
			}

			// The root fallbacks need exactly one technique. Example: if two techniques share a
			// root, this step is skipped and the search moves on to the roots of referenced
			// owners, then to the whole file.
			String owner = candidate.owner;
			Set<String> rooted = techniquesByRoot.get(moduleRoot(owner));
			if (rooted != null && rooted.size() == 1) {
				return Optional.of(rooted.iterator().next());
			}
			for (String referencedOwner : candidate.referencedTechniqueOwners) {
				rooted = techniquesByRoot.get(moduleRoot(referencedOwner));
				if (rooted != null && rooted.size() == 1) {
					return Optional.of(rooted.iterator().next());
				}
			}
			if (techniques.size() == 1) {
				return Optional.of(techniques.iterator().next());
			}
			return Optional.empty();
		}

		/**
		 * Example: a slot-3 candidate maps to id 113 + 3 - 1 = 115. Candidates with no resolved
		 * technique are dropped, and a later candidate with the same key overwrites an earlier
		 * one.
		 */
		private void copyTo(Map<YutaAdditionsAbilityKey, Invoker> castTarget, Map<String, Invoker> releaseTarget) {
			for (Candidate candidate : casts) {
				techniqueFor(candidate).ifPresent(technique -> castTarget.put(
						YutaAdditionsAbilityKey.scoped(technique, FIRST_CUSTOM_ABILITY_ID + candidate.slot - 1),
						new Invoker(candidate.owner, candidate.descriptor)));
			}
			for (Candidate candidate : releases) {
				techniqueFor(candidate).ifPresent(technique -> releaseTarget.put(
						YutaAdditionsAbilityKey.normalize(technique),
						new Invoker(candidate.owner, candidate.descriptor)));
			}
		}
	}

	/**
	 * A new visitor is created for each class, so the class name, descriptor and referenced owners
	 * describe one class only.
	 */
	private static final class DispatchVisitor extends ClassVisitor {
		private final ScanResult result;
		private String className = "";
		/**
		 * A supported execute descriptor always replaces the stored one. Another void execute is
		 * recorded only while none is stored, and addCast or addRelease then rejects it if it is
		 * unsupported.
		 */
		private String executeDescriptor = "";
		private final Set<String> referencedTechniqueOwners = new HashSet<>();

		private DispatchVisitor(ScanResult result) {
			super(Opcodes.ASM9);
			this.result = result;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			className = name;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
			// Only fields with a constant string value are read.
			if ("TECHNIQUE_NAME".equals(name) && value instanceof String string) {
				result.addTechnique(className, string);
			}
			return super.visitField(access, name, descriptor, signature, value);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			if ("execute".equals(name) && supportedDescriptor(descriptor)) {
				executeDescriptor = descriptor;
			} else if ("execute".equals(name) && descriptor.endsWith(")V") && executeDescriptor.isBlank()) {
				executeDescriptor = descriptor;
			}
			MethodVisitor parent = super.visitMethod(access, name, descriptor, signature, exceptions);
			return new MethodVisitor(Opcodes.ASM9, parent) {
				@Override
				public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDescriptor) {
					// References to TECHNIQUE_NAME in any method and on any owner are collected,
					// including the class's own field.
					if ("TECHNIQUE_NAME".equals(fieldName) && owner != null && !owner.isBlank()) {
						referencedTechniqueOwners.add(owner);
					}
					super.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
				}

				@Override
				public void visitLdcInsn(Object value) {
					// In TechniqueNameProcedure classes, every string constant loaded by any
					// method is taken as a technique, subject to the length filter.
					if (isTechniqueNameOwner(className) && value instanceof String string) {
						result.addTechnique(className, string);
					}
					super.visitLdcInsn(value);
				}
			};
		}

		@Override
		public void visitEnd() {
			// ASM calls visitEnd after all fields and method bodies have been visited, so the
			// descriptor and the referenced owners are complete here.
			int slot = abilitySlotFromOwner(className);
			if (slot > 0) {
				result.addCast(className, slot, executeDescriptor, referencedTechniqueOwners);
			} else if (isReleaseOwner(className)) {
				result.addRelease(className, executeDescriptor, referencedTechniqueOwners);
			}
			super.visitEnd();
		}
	}
}
