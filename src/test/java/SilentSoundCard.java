/*
 * Offers one mixer whose methods, and those of the output lines it hands out, are answered by a
 * Device handler behind a dynamic proxy, chosen by method name. Each getLine builds a new line
 * proxy with its own Device, so every line keeps its own format, buffer size, frame count and open
 * and running flags. A write counts the frames it is given and sleeps for the time they would take
 * at the format's frame rate, so positions and timing advance as on real hardware. Calls with no
 * matching name return null.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card, for machines that have none: an output line that takes audio
 * at its real rate and discards it, so MicroEmulator's MIDI players can open, play and end.
 */
public class SilentSoundCard extends MixerProvider {

	/**
	 * An anonymous subclass is needed because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	/**
	 * The info argument is ignored; each call returns a new mixer proxy.
	 */
	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class },
				new Device(true));
	}

	private static final class Device implements InvocationHandler {
		private final boolean mixer;
		/**
		 * Used until open supplies a format: 44.1 kHz, 16-bit, stereo, signed, little-endian,
		 * which is 4 bytes a frame.
		 */
		private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		private int bufferSize = 4096;
		private long frames;
		private boolean open;
		private boolean running;

		Device(boolean mixer) {
			this.mixer = mixer;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("getMixerInfo")) {
				return INFO;
			} else if (name.equals("getLineInfo")) {
				return mixer ? new Line.Info(Mixer.class) : new DataLine.Info(SourceDataLine.class, format);
			} else if (name.equals("getSourceLineInfo")) {
				return new Line.Info[] { new DataLine.Info(SourceDataLine.class, format) };
			} else if (name.equals("getTargetLineInfo") || name.equals("getSourceLines") || name.equals("getTargetLines")) {
				// One branch serves methods returning Line[] and Line.Info[], so the return type
				// picks which empty array fits.
				return method.getReturnType() == Line[].class ? new Line[0] : new Line.Info[0];
			} else if (name.equals("isLineSupported")) {
				// True when the requested class is SourceDataLine or a supertype of it such as
				// Line or DataLine.
				return Boolean.valueOf(((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
			} else if (name.equals("getLine")) {
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SourceDataLine.class },
						new Device(false));
			} else if (name.equals("getMaxLines")) {
				// -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
				return Integer.valueOf(-1);
			} else if (name.equals("open")) {
				// open() with no arguments keeps the current format and buffer size.
				if (args != null && args.length > 0) {
					format = (AudioFormat) args[0];
					if (args.length > 1) {
						bufferSize = ((Integer) args[1]).intValue();
					}
				}
				open = true;
				return null;
			} else if (name.equals("close")) {
				open = false;
				return null;
			} else if (name.equals("isOpen")) {
				return Boolean.valueOf(open);
			} else if (name.equals("start") || name.equals("stop")) {
				running = name.equals("start");
				return null;
			} else if (name.equals("isRunning") || name.equals("isActive")) {
				return Boolean.valueOf(running);
			} else if (name.equals("write")) {
				int length = ((Integer) args[2]).intValue();
				// Worked example: 4096 bytes at 4 bytes a frame are 1024 frames, a sleep of 1024 *
				// 1000 / 44100, about 23 ms; Math.max keeps the divisor at least 1 when the frame
				// size is 0 or unspecified (-1).
				int count = length / Math.max(1, format.getFrameSize());
				frames += count;
				Thread.sleep((long) (count * 1000 / format.getFrameRate()));
				return Integer.valueOf(length);
			} else if (name.equals("getFormat")) {
				return format;
			} else if (name.equals("getBufferSize") || name.equals("available")) {
				// available always reports the whole buffer, so callers never wait for room and
				// write's sleep alone sets the pace.
				return Integer.valueOf(bufferSize);
			} else if (name.equals("getFramePosition")) {
				return Integer.valueOf((int) frames);
			} else if (name.equals("getLongFramePosition")) {
				return Long.valueOf(frames);
			} else if (name.equals("getMicrosecondPosition")) {
				return Long.valueOf((long) (frames * 1000000 / format.getFrameRate()));
			} else if (name.equals("getLevel")) {
				return Float.valueOf(-1);
			} else if (name.equals("getControls")) {
				return new Control[0];
			} else if (name.equals("isControlSupported") || name.equals("isSynchronizationSupported")) {
				return Boolean.FALSE;
			} else if (name.equals("getControl")) {
				// Line.getControl throws IllegalArgumentException for a control type it does not
				// support, and no type is supported here.
				throw new IllegalArgumentException("no controls");
			} else if (name.equals("hashCode")) {
				// hashCode and equals use the proxy's identity.
				return Integer.valueOf(System.identityHashCode(proxy));
			} else if (name.equals("equals")) {
				return Boolean.valueOf(proxy == args[0]);
			} else if (name.equals("toString")) {
				return "silent " + (mixer ? "mixer" : "line");
			}
			// drain, flush, listeners, synchronize
			return null;
		}
	}
}
