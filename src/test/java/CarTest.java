/*
 * Runs Car end to end on a real display as a user or applet host would. Each test launches it
 * through main or the applet path and then works its own components: it clicks buttons, dispatches
 * mouse-wheel notches and reads labels, fields and state. Every touch of Swing state goes through
 * on or act, which run the work on the event dispatch thread and wait for it. await re-checks a
 * condition there every 10 ms until it holds or the time runs out. After each test, stop resets
 * the car and disposes its window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Starts Car as its users do and works it through its own components; needs a display (Xvfb). */
public class CarTest {
	/**
	 * The instance under test, set by start; it stays null in the applet-only test, so stop skips
	 * it.
	 */
	Car car;

	@After
	public void stop() throws Exception {
		if(car==null) return;
		// Clear goes before dispose because Clear ends a running drive thread, as the start/stop
		// test checks.
		act(() -> car.btnClear.doClick());
		act(() -> SwingUtilities.getWindowAncestor(car).dispose());
	}

	@Test
	public void steeringTurnsTheInnerAngleOneDegreeANotchUpToTmax() throws Exception {
		start(0);
		assertEquals("", on(() -> car.labR[0].getText()));
		// One degree a notch: 30 notches from straight give an inner angle of 30.00, and the turn
		// centre lies r[2] to the left at the car's y.
		wheel(30);
		assertEquals("30.00", on(() -> car.labV[6].getText()));
		assertEquals("23.52", on(() -> car.labV[7].getText()));
		assertEquals("[5.20 m, 6.51 m, 4.50 m, 5.97 m, 5.66 m, 7.06 m, 4.50 m, 6.16 m, 0.70 m, 0.54 m]", radii());
		assertEquals(car.x-car.r[2], car.x0, 1e-9);
		assertEquals(car.y, car.y0, 1e-9);

		// From +30 to −30 the centre mirrors to x + r[2], and each pair of radius labels swaps.
		wheel(-60);
		assertEquals("-23.52", on(() -> car.labV[7].getText()));
		assertEquals("[6.51 m, 5.20 m, 5.97 m, 4.50 m, 7.06 m, 5.66 m, 6.16 m, 4.50 m, 0.54 m, 0.70 m]", radii());
		assertEquals(car.x+car.r[2], car.x0, 1e-9);

		// Back at zero the car runs straight, so the radius and angle labels go blank.
		wheel(30);
		assertEquals("", on(() -> car.labR[0].getText()));
		assertEquals("", on(() -> car.labV[8].getText()));

		// The entered 44° is the inner angle at full lock.
		wheel(200);
		assertEquals("44.00", on(() -> car.labV[6].getText()));
		assertEquals("31.99", on(() -> car.labV[7].getText()));
		wheel(-400);
		assertEquals("-44.00", on(() -> car.labV[6].getText()));
	}

	@Test
	public void startDrivesTheArcPausesResetsAndReverses() throws Exception {
		start(0);
		double x=car.x;
		wheel(30);
		double cx=car.x0, cy=car.y0;
		act(() -> car.btnStart.doClick());
		assertEquals("Stop", on(() -> car.btnStart.getText()));
		// nq counts stored positions, so more than 20 shows that the thread has moved the car.
		await(() -> car.nq>20, 5000);
		act(() -> car.btnStart.doClick());
		assertEquals("Restart", on(() -> car.btnStart.getText()));
		double[] paused=on(() -> new double[] {car.x,car.y,car.ang,car.nq});
		// A paused run must not change position or count while time passes.
		Thread.sleep(300);
		assertEquals(paused[0], car.x, 0);
		assertEquals(paused[1], car.y, 0);
		assertEquals(paused[3], car.nq, 0);
		// Each tick after the two setPos calls of the start turns 50 mm of arc at the front wheel.
		assertEquals((paused[3]-2)*50/car.r[0]*180/Math.PI, paused[2], 1e-9);
		// The car stays within 0.5 mm of the circle of radius r[2] about the centre captured
		// before Start.
		assertEquals(car.r[2], Math.hypot(car.x-cx,car.y-cy), 0.5);
		act(() -> car.btnStart.doClick());
		assertEquals("Stop", on(() -> car.btnStart.getText()));
		await(() -> car.nq>paused[3], 5000);
		act(() -> car.btnStart.doClick());

		// The thread is taken before Clear, so the join checks the one that was running.
		Thread th=car.th;
		act(() -> car.btnClear.doClick());
		assertEquals("Start", on(() -> car.btnStart.getText()));
		th.join(2000);
		assertFalse(th.isAlive());
		assertEquals(x, car.x, 0);
		assertEquals(0, car.y, 0);
		assertEquals(0, car.ang, 0);
		assertEquals(0, car.ti, 0);
		assertEquals(1, car.nq);

		// Clear also zeroed the steering, so reversing goes straight back: y falls and x stays
		// fixed.
		act(() -> car.chkBack.doClick());
		act(() -> car.btnStart.doClick());
		await(() -> car.nq>20, 5000);
		assertTrue(car.y<-500);
		assertEquals(x, car.x, 0);
	}

	@Test
	public void clothoidRunsUntilTheInnerAngleExceedsNinety() throws Exception {
		start(1);
		assertTrue(on(() -> car.chkClothoid.isSelected()));
		wheel(10);
		assertEquals(0, car.ti, 0);
		// Slider value 0 still gives speed 1.
		act(() -> car.slSpd.setValue(0));
		assertEquals(1, car.speed);
		act(() -> car.slSpd.setValue(20));
		act(() -> car.btnStart.doClick());
		Thread th=car.th;
		// The run ends by itself once ti passes 90, landing below 90.2 after more than 900 ticks.
		await(() -> car.runFlag==0, 30000);
		th.join(2000);
		assertFalse(th.isAlive());
		assertTrue(car.ti>90 && car.ti<90.2);
		assertTrue(car.nq>900);
	}

	@Test
	public void parkingPassesReversesInDrivesOutAndMeasuresDeltaL() throws Exception {
		start(2);
		assertEquals("前車の幅", on(() -> car.labT.getText()));
		assertEquals("回転半径(m)", on(() -> car.labTmax.getText()));
		double ti=car.ti;
		wheel(10);
		assertEquals(ti, car.ti, 0);
		act(() -> car.btnStart.doClick());
		List<Integer> phases=new ArrayList<>();
		// Records each change of fr; the run must go through 2, −1 and 1 in that order.
		await(() -> {
			if(phases.isEmpty() || phases.get(phases.size()-1)!=car.fr) phases.add(car.fr);
			return car.runFlag==0;
		}, 30000);
		assertEquals(List.of(2,-1,1), phases);
		assertEquals("Start", on(() -> car.btnStart.getText()));
		double r=4900, w=2600, a1=970, b0=1800;
		// The worked numbers give sqrt(24456830) − 3570 ≈ 1375.4 mm.
		double closed=Math.sqrt(r*r-w*w+(w+a1)*(w+a1)-Math.pow(Math.sqrt(r*r-w*w)-b0,2))-w-a1;
		assertEquals(closed, car.deltaL, 1e-6);
		assertEquals(1375, car.deltaL, 1);
		assertEquals(car.deltaL, car.deltaL0, 5);

		// Reset and Start again while the run pauses after the pre-pass: the old thread ends.
		act(() -> car.btnStart.doClick());
		Thread old=car.th;
		// Waits until the latest qr[6] x passes q4x + 1.2·b0, where the run pauses after the
		// pre-pass.
		await(() -> car.fr==2 && car.nq>1 && car.qr[6][car.nq-1][0]>car.q4x+car.b0*1.2, 5000);
		// Clear and Start share one event task, so no other event runs between them.
		act(() -> { car.btnClear.doClick(); car.btnStart.doClick(); });
		old.join(1000);
		assertFalse(old.isAlive());
	}

	@Test
	public void appletInitReadsParam0() throws Exception {
		// Set before init, which reads param0 from the stub.
		Car.appletMode=1;
		Car applet=on(() -> applet("2"));
		assertEquals(2, Car.param0);
		assertEquals("前車の幅", applet.labT.getText());
		assertEquals("1800", applet.tfT.getText());
		assertFalse(applet.chkBack.isEnabled());
		try {
			// A null param0 makes init throw NumberFormatException, which on rethrows as itself.
			on(() -> applet(null));
			fail("init without param0");
		} catch(NumberFormatException e) {}
	}

	@Test
	public void aBadFieldKeepsTheEarlierDimensions() throws Exception {
		start(0);
		act(() -> { car.tfW.setText("3000"); car.btnClear.doClick(); });
		// "4,5" fails to parse, so the whole set is kept: a and w stay as before, even though tfW
		// held a valid 2000.
		act(() -> { car.tfA.setText("4,5"); car.tfW.setText("2000"); car.btnClear.doClick(); });
		assertEquals(4535, car.a, 0);
		assertEquals(3000, car.w, 0);
		wheel(30);
		// The first radius is w/sin(inner angle): 3000/0.5 = 6.00 m, as 2600/0.5 gave 5.20 m.
		assertEquals("6.00 m", on(() -> car.labR[0].getText()));
	}

	void start(int mode) throws Exception {
		Car.main(new String[] {""+mode});
		// Takes component 0 of a visible JFrame's content pane; if several match, the last one
		// wins.
		for(Frame f : Frame.getFrames()) {
			if(f.isVisible() && f instanceof JFrame) car=(Car)((JFrame)f).getContentPane().getComponent(0);
		}
		await(() -> car.startFlag==1, 5000);
	}

	void wheel(int notches) throws Exception {
		act(() -> {
			for(int i=0;i<Math.abs(notches);i++) {
				// Each event is one unit-scroll notch, signed by the direction of notches, sent to
				// p2.
				car.p2.dispatchEvent(new MouseWheelEvent(car.p2,MouseWheelEvent.MOUSE_WHEEL,System.currentTimeMillis(),0,
					100,100,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,3,(int)Math.signum(notches)));
			}
		});
	}

	String radii() throws Exception {
		return on(() -> {
			List<String> s=new ArrayList<>();
			for(int i=0;i<10;i++) s.add(car.labR[i].getText());
			return s.toString();
		});
	}

	/** What an applet host does: new Car(), its stub, then init(). */
	static Car applet(String param0) {
		Car c=new Car();
		c.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// Only param0 is answered, passed through as given, null included.
			public String getParameter(String name) { return name.equals("param0") ? param0 : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		c.init();
		return c;
	}

	/**
	 * The condition runs on the event thread at least once before any timeout check.
	 */
	static void await(Callable<Boolean> cond, long ms) throws Exception {
		long end=System.currentTimeMillis()+ms;
		while(!on(cond)) {
			if(System.currentTimeMillis()>end) fail("timed out");
			Thread.sleep(10);
		}
	}

	static void act(Runnable r) throws Exception {
		on(() -> { r.run(); return null; });
	}

	static <T> T on(Callable<T> c) throws Exception {
		FutureTask<T> task=new FutureTask<>(c);
		// FutureTask lets the caller wait up to 10 s for the result; a longer wait throws
		// TimeoutException.
		SwingUtilities.invokeLater(task);
		try {
			return task.get(10,TimeUnit.SECONDS);
		} catch(ExecutionException e) {
			// Unwraps the cause, so tests see Car's own exception type.
			if(e.getCause() instanceof Exception) throw (Exception)e.getCause();
			throw (Error)e.getCause();
		}
	}
}
