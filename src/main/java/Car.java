/*
 * Simulates a car driving at a fixed steering angle, in a window or applet, and shows the turning
 * radius of each wheel and body corner while tracing their paths. param0 picks the mode: 0 for
 * radius, 1 for clothoid (steering grows each tick) and 2 for parallel parking. init builds the
 * controls. Start calls drive, which calls resetView to read the text fields and then starts a
 * thread running run. Each tick moves x, y and ang along a circle around (x0,y0), and setPos
 * appends the eight tracked points to qr. repaint leads to paint2, which draws the grid, the car
 * and the traces. These fields are shared between the worker thread and painting.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lengths are in millimetres and angles in degrees; (x,y) is the left rear wheel, and the body
 * points are placed around it.
 */
public class Car extends JApplet implements Runnable {
static String version="[Ver 1.3]";
static int appletMode=1;  // 0:Application, 1:Applet

Thread th=null;
/**
 * startFlag marks that the first paint has already run resetView. cFlag 1 enables the clothoid
 * steering ramp. runFlag 0 means stopped, 1 running and 2 paused.
 */
int startFlag=0,cFlag=0,runFlag=0;
static int param0=0;
int w2,h2,xc,yc;
/**
 * a, b, w, t and a1 are the total length, width, wheelbase, tread and front length read by
 * resetView. ti and to are the left and right front wheel angles, and tmax is the steering limit.
 */
double a,b,w,t,a1,ti,to,tmax;
/**
 * Turning radius of each point, indexed like q: 0 to 3 are wheels and 4 to 7 are corners; all zero
 * while driving straight.
 */
double[] r=new double[8];
int NQ=10000,nq=0;
/**
 * Trace of each of the eight points in world coordinates; nq counts the filled entries, up to NQ.
 */
double[][][] qr=new double[8][NQ][2];
double x0,y0;
/**
 * fr is the drive direction: 1 forward, -1 reverse, and 2 the forward pull-out of the parking
 * sequence.
 */
int speed=5,fr=1;
double x,y,ang;
/**
 * Pixels per millimetre, so 0.02 draws one metre as 20 pixels.
 */
double sf=0.02;
/**
 * Screen pixel where the world point zmc is drawn.
 */
int[] zmcs=new int[2];
double[] zmc=new double[2];
/**
 * Current wheel and corner positions with the heading not yet applied; convGtoS2 rotates them by
 * ang when drawing.
 */
double[][] q=new double[8][2];
Color[] cc={Color.RED,Color.GREEN,Color.BLUE,Color.ORANGE,Color.CYAN,Color.MAGENTA,Color.BLACK,Color.GRAY};
/**
 * Parking-mode values: a0 is the parked cars' length, b0 the front car's width, q4x/q4y the start
 * of the left front corner, and deltaL the extra space length.
 */
double a0,b0,deltaL,deltaL0,q4x,q4y;

JPanel p1=new JPanel();
JLabel labA=new JLabel("全長",SwingConstants.CENTER);
JLabel labB=new JLabel("全幅",SwingConstants.CENTER);
JLabel labW=new JLabel("ﾎｲｰﾙﾍﾞｰｽ",SwingConstants.CENTER);
JLabel labT=new JLabel("ﾄﾚｯﾄﾞ",SwingConstants.CENTER);
JLabel labA1=new JLabel("前部長さ",SwingConstants.CENTER);
JLabel labTmax=new JLabel("最大切れ角",SwingConstants.CENTER);
JLabel labSpd=new JLabel("速度 (m/s)",SwingConstants.CENTER);
JCheckBox chkClothoid=new JCheckBox("clothoid");
JLabel labDmy=new JLabel("");
JButton btnStart=new JButton("Start");
JTextField tfA=new JTextField("4535");
JTextField tfB=new JTextField("1695");
JTextField tfW=new JTextField("2600");
JTextField tfT=new JTextField("1470");
JTextField tfA1=new JTextField("970");
JTextField tfTmax=new JTextField("44");
JSlider slSpd=new JSlider(JSlider.HORIZONTAL,0,20,5);
JCheckBox chkBack=new JCheckBox("バック");
JButton btnClear=new JButton("Reset");
JPanel p2,p3=new JPanel();

JLabel labIh=new JLabel("走　行",SwingConstants.CENTER);
JLabel[] labI={
	new JLabel("nq"),
	new JLabel("位置 X"),
	new JLabel("位置 Y"),
	new JLabel("方向角"),
	new JLabel("速度"),
	new JLabel(""),
	new JLabel("内切れ角"),
	new JLabel("外切れ角"),
	new JLabel("中心X0"),
	new JLabel("中心Y0")
};
JLabel labVh=new JLabel("データ",SwingConstants.CENTER);
JLabel[] labV=new JLabel[10];
JLabel labPh=new JLabel("位　置",SwingConstants.CENTER);
JLabel[] labP={
	new JLabel("左前輪"),
	new JLabel("右前輪"),
	new JLabel("左後輪"),
	new JLabel("右後輪"),
	new JLabel("左前隅"),
	new JLabel("右前隅"),
	new JLabel("左後隅"),
	new JLabel("右後隅"),
	new JLabel("内輪差"),
	new JLabel("外輪差"),
};
JLabel labRh=new JLabel("回転半径",SwingConstants.CENTER);
JLabel[] labR=new JLabel[10];
DecimalFormat df=new DecimalFormat("0.00");
DecimalFormat df3=new DecimalFormat("0.000");
Border border1,border2;

/**
 * appletMode is cleared before the Car is built, so init skips the applet parameter lookup.
 */
public static void main(String args[]) {
	JFrame f;
	appletMode=0;
	if(args.length > 0) param0=Integer.parseInt(args[0]);
	f=new JFrame("iCar Radius: 車の回転半径 "+version);
	if(param0==1) f=new JFrame("iCar Clothoid: クロソイド曲線 "+version);
	if(param0==2) f=new JFrame("iCar Parking: 車の縦列駐車 "+version);
	f.getContentPane().add(new Car("Win"));
	f.setSize(750,650);
	f.setVisible(true);
	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
}

public Car() {
}

public Car(String s) {
	init();
}

public void init() {
	Container cp=getContentPane();
	cp.setLayout(new BorderLayout());
	border1=BorderFactory.createLineBorder(Color.GREEN,1);
	border2=BorderFactory.createLineBorder(Color.ORANGE,2);
	// In applet mode getParameter must supply param0; parseInt throws if it is absent.
	if(appletMode==1) {
		param0=Integer.parseInt(getParameter("param0"));
		System.out.println("param0="+param0);
	}

	int i;
	p1.setLayout(new GridLayout(2,9));
	p1.add(labA); setBF2(labA); p1.add(labB); setBF2(labB);
	p1.add(labW); setBF2(labW); p1.add(labT); setBF2(labT);
	p1.add(labA1); setBF2(labA1); p1.add(labTmax); setBF2(labTmax);
	p1.add(labSpd); setBF2(labSpd);
	// Every mode keeps nine cells in the first grid row; the clothoid checkbox takes the blank
	// label's place only in mode 1.
	if(param0!=1) {
		p1.add(labDmy); setBF2(labDmy);
	} else {
		p1.add(chkClothoid); chkClothoid.setBackground(Color.CYAN);
	}
	p1.add(btnStart); btnStart.setBackground(Color.GREEN);

	p1.add(tfA); tfA.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(tfB); tfB.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(tfW); tfW.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(tfT); tfT.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(tfA1); tfA1.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(tfTmax); tfTmax.setHorizontalAlignment(SwingConstants.CENTER);
	p1.add(slSpd);
	p1.add(chkBack);
	p1.add(btnClear); btnStart.setBackground(Color.GREEN);
	cp.add(p1,BorderLayout.NORTH); p1.setBorder(border1);
	
	// The panel records its size in w2 and h2 before paint2, because resetView and every drawing
	// step take screen positions from them.
	p2=new JPanel() {
		public void paint(Graphics g) {
			super.paint(g);
			w2=getWidth();
			h2=getHeight();
			paint2(g);
		}
	};
	cp.add(p2);
	p2.setBorder(border2);
	
	p3.setLayout(new GridLayout(4,9));
	p3.add(labIh); labIh.setOpaque(true); labIh.setBackground(Color.ORANGE);
	for(i=0;i<10;i++) {
		labI[i].setHorizontalAlignment(SwingConstants.CENTER);
		setBF1(labI[i]);
		p3.add(labI[i]);
	}
	p3.add(labVh); labVh.setOpaque(true); labVh.setBackground(Color.ORANGE);
	for(i=0;i<10;i++) {
		labV[i]=new JLabel("",SwingConstants.CENTER);
		setBF1(labV[i]);
		p3.add(labV[i]);
	}
	p3.add(labPh); setBF2(labPh);
	for(i=0;i<10;i++) {
		labP[i].setHorizontalAlignment(SwingConstants.CENTER);
		setBF1(labP[i]); labP[i].setOpaque(true);
		// Colours match each point's trace colour. The two difference labels wrap around and reuse
		// the first two colours.
		labP[i].setForeground(cc[i%8]);
		p3.add(labP[i]);
	}
	p3.add(labRh); setBF2(labRh);
	for(i=0;i<10;i++) {
		labR[i]=new JLabel("",SwingConstants.CENTER);
		setBF1(labR[i]);
		p3.add(labR[i]);
	}
	cp.add(p3,BorderLayout.SOUTH);
	p3.setBorder(border1);
	
	ActionListener btnL=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj=e.getSource();
			if(obj==btnStart) {
				drive(1);
			} else
			if(obj==btnClear) {
				drive(0);
			} else
			if(obj==chkClothoid) {
				// Ticking clothoid resets the steering to zero so that run can ramp it up from
				// there.
				cFlag=0;
				if(chkClothoid.isSelected()) {
					cFlag=1;
					ti=0;
				}
			} else
			if(obj==chkBack) {
				if(chkBack.isSelected()) fr=-1; else fr=1;
			}
			repaint();
		}
	}; 
	btnStart.addActionListener(btnL);
	btnClear.addActionListener(btnL);
	chkClothoid.addActionListener(btnL);
	chkBack.addActionListener(btnL);

	ChangeListener cl=new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object obj=e.getSource();
			if(obj==slSpd) {
				// The value is clamped to at least 1 because run sleeps 50/speed milliseconds, and
				// a zero would throw ArithmeticException.
				speed=Math.max(slSpd.getValue(),1);
				repaint();
			}
		}
	}; 
	slSpd.addChangeListener(cl);
	slSpd.setMajorTickSpacing(10);
	slSpd.setMinorTickSpacing(2);
	slSpd.setPaintLabels(true);
	slSpd.setPaintTicks(true);
	slSpd.setBackground(Color.WHITE);
	
	// Each wheel notch changes the left front angle by one degree, clamped to plus or minus tmax.
	// It is ignored while the clothoid ramp or the parking mode controls the steering. The local t
	// shadows the tread field.
	p2.addMouseWheelListener(new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent e) {
			if(cFlag==1) return;
			if(param0==2) return;
			double t=ti+e.getWheelRotation();
			if(t>tmax) t=tmax;
			if(t<-tmax) t=-tmax;
			ti=t;
			to=calcAng(ti);
			calcRadius();
			repaint();
		}
	});
	
	if(param0==1) {
		chkClothoid.setSelected(true);
		cFlag=1;
	} else if(param0==2) {
		labT.setText("前車の幅");
		// In parking mode the tread field holds the front car's width and the Tmax field holds a
		// turning radius in metres; resetView interprets both.
		tfT.setText("1800");
		labTmax.setText("回転半径(m)");
		tfTmax.setText("4.9");
		chkBack.setEnabled(false);
	}
	setToolTip();
	repaint();
}

/**
 * Ackermann relation: 1/tan(outer) = 1/tan(inner) + t/w. Example: inner 44°, t=1470 and w=2600
 * give tan 0.9657/(1+0.5654·0.9657) = 0.6246, about 32.0°. The abs keeps the sign of ang.
 */
public double calcAng(double ang) {
	double angRad;
	angRad=ang*Math.PI/180;
	return(Math.atan(Math.tan(angRad)/(1+t/w*Math.abs(Math.tan(angRad))))*180/Math.PI);
}

/**
 * With ti>0 the centre lies left of the car: r[0]=w/sin(ti) is the left front wheel and
 * r[2]=r[0]cos(ti) the left rear. Example with ti=44 and w=2600: r[0]≈3743 and r[2]≈2692, so the
 * left-side difference is about 1051. The right side and the corners add t, (b-t)/2 and their
 * offsets along the car. For ti<0 left and right swap.
 */
public void calcRadius() {
	double angRad,sinAng,cosAng,xx;
	angRad=ti*Math.PI/180;
	if(ti==0) { for(int i=0;i<8;i++) r[i]=0; return; }
	if(ti>0) {
		sinAng=Math.sin(angRad);
		cosAng=Math.cos(angRad);
		r[0]=w/sinAng;
		xx=r[0]*cosAng;
		r[1]=Math.sqrt((xx+t)*(xx+t)+w*w);
		r[2]=r[0]*cosAng;
		r[3]=xx+t;
		
		// The front corners sit w+a1 ahead of the rear axle, and the rear corners at w+a1-a, which
		// is behind it.
		r[4]=Math.sqrt((xx-(b-t)/2)*(xx-(b-t)/2)+(w+a1)*(w+a1));
		r[5]=Math.sqrt((xx+t+(b-t)/2)*(xx+t+(b-t)/2)+(w+a1)*(w+a1));
		r[6]=Math.sqrt((xx-(b-t)/2)*(xx-(b-t)/2)+(w+a1-a)*(w+a1-a));
		r[7]=Math.sqrt((xx+t+(b-t)/2)*(xx+t+(b-t)/2)+(w+a1-a)*(w+a1-a));
	} else {
		sinAng=Math.sin(-angRad);
		cosAng=Math.cos(angRad);
		r[1]=w/sinAng;
		xx=r[1]*cosAng;
		r[0]=Math.sqrt((xx+t)*(xx+t)+w*w);
		r[3]=r[1]*cosAng;
		r[2]=xx+t;
		
		r[5]=Math.sqrt((xx-(b-t)/2)*(xx-(b-t)/2)+(w+a1)*(w+a1));
		r[4]=Math.sqrt((xx+t+(b-t)/2)*(xx+t+(b-t)/2)+(w+a1)*(w+a1));
		r[7]=Math.sqrt((xx-(b-t)/2)*(xx-(b-t)/2)+(w+a1-a)*(w+a1-a));
		r[6]=Math.sqrt((xx+t+(b-t)/2)*(xx+t+(b-t)/2)+(w+a1-a)*(w+a1-a));
	}
	double angle=ang*Math.PI/180;
	// The centre lies r[2] from the left rear wheel along the rear axle, to the left for ti>0 and
	// to the right for ti<0.
	x0=x-Math.signum(ti)*r[2]*Math.cos(angle); y0=y-Math.signum(ti)*r[2]*Math.sin(angle);
}

public int[] convGtoS2(double[] p) { return(convGtoS2(p,ang)); }

/**
 * Rotates p by ang about (x,y), then maps it to pixels with the y axis flipped. Passing ang 0
 * draws points that are already in world orientation, such as traces and grid lines.
 */
public int[] convGtoS2(double[] p, double ang) {
	int[] pi=new int[2];
	double angRad,sinAng,cosAng,x,y;
	angRad=ang*Math.PI/180;
	sinAng=Math.sin(angRad);
	cosAng=Math.cos(angRad);
	x=(p[0]-this.x)*cosAng-(p[1]-this.y)*sinAng+this.x;
	y=(p[0]-this.x)*sinAng+(p[1]-this.y)*cosAng+this.y;
	pi[0]=(int)(zmcs[0]+(x-zmc[0])*sf);
	pi[1]=(int)(zmcs[1]-(y-zmc[1])*sf);
	return(pi);
}

/**
 * Inverse of the unrotated mapping, used to find how far the screen reaches in world units.
 */
public double[] convS2toG(int[] pi) {
	double[] p=new double[2];
	p[0]=zmc[0]+(pi[0]-zmcs[0])/sf;
	p[1]=zmc[1]-(pi[1]-zmcs[1])/sf;
	return(p);
}

public void drawGrid(Graphics g) {
	int k,mx,my;
	double[] pg=new double[2];
	int[] ps;
	Color clr=new Color(0xaaaaaa);

	// The world coordinates of the top right corner set how many 1 m lines each axis needs; every
	// fifth line is darker.
	pg=convS2toG(new int[] {w2,0});
	mx=(int)(pg[0]/1000)+1;
	my=(int)(pg[1]/1000)+1;
	for(k=-mx;k<=mx;k++) {
		pg[0]=1000*k;
		pg[1]=0;
		ps=convGtoS2(pg,0);
		g.setColor(clr);
		if(k%5==0) g.setColor(Color.GRAY);
		g.drawLine(ps[0],0,ps[0],h2);
	}
	for(k=-my;k<=my;k++) {
		pg[0]=0;
		pg[1]=1000*k;
		ps=convGtoS2(pg,0);
		g.setColor(clr);
		if(k%5==0) g.setColor(Color.GRAY);
		g.drawLine(0,ps[1],w2,ps[1]);
	}
	g.setColor(Color.BLACK);
	pg[1]=pg[0]=0;
	ps=convGtoS2(pg,0);
	g.fillOval(ps[0]-4,ps[1]-4,8,8);
}

/**
 * k0 1 is Start and k0 0 is Reset. A thread is created only from the stopped state. resetView(1)
 * keeps the chosen heading and steering but restarts the position and traces. Repeated presses
 * after that alternate runFlag between 1 (Stop) and 2 (Restart).
 */
public void drive(int k0) {
	if(runFlag==0 && k0==1) {
		resetView(1);
		th=new Thread(this);
		th.start();
	}
	if(k0==1) {
		runFlag++;
		if(runFlag>2) runFlag=1;
		if(runFlag==1) {
			btnStart.setBackground(Color.ORANGE); btnStart.setText("Stop");
		} else
		if(runFlag==2) {
			btnStart.setBackground(Color.ORANGE); btnStart.setText("Restart");
		}
	} else {
		runFlag=0;
		if(th!=null) th.interrupt();
		th=null;
		resetView(0);
		btnStart.setBackground(Color.GREEN); btnStart.setText("Start");
	}
}

public void paint2(Graphics g) {
	int[] ps0=new int[2],ps1=new int[2],ps2=new int[2],ps3=new int[2];
	double tread,angle;
	double[] p=new double[2];

	// resetView needs the panel size, which is first known here, so the first paint initialises
	// the view.
	if(startFlag==0) {
		resetView(0);
		startFlag=1;
	}
	// A quarter of the wheelbase is used as the drawn tire length.
	tread=w/4;
	labV[0].setText(""+nq);
	labV[1].setText(df.format(x/1000)+" m");
	labV[2].setText(df.format(y/1000)+" m");
	labV[3].setText(df.format(ang));
	labV[4].setText(df.format(speed)+" m/s");
	labV[6].setText(df.format(ti));
	labV[7].setText(df.format(to));
	if(ti==0) {
		labV[8].setText("");
		labV[9].setText("");
	} else {
		labV[8].setText(df.format(x0/1000)+" m");
		labV[9].setText(df.format(y0/1000)+" m");
	}
	// 回転半径
	if(ti==0) {
		for(int i=0;i<8;i++) labR[i].setText("");
		labR[8].setText("");
		labR[9].setText("");
	} else {
		for(int i=0;i<8;i++) labR[i].setText(df.format(r[i]/1000)+" m");
		// Front minus rear radius on the left side, then on the right side.
		labR[8].setText(df.format((r[0]-r[2])/1000)+" m");
		labR[9].setText(df.format((r[1]-r[3])/1000)+" m");
	}
	
	drawGrid(g);
	
	if(ti!=0) {
		p[0]=x0;
		p[1]=y0;
		ps0=convGtoS2(p,0);
		g.setColor(Color.RED);
		g.drawLine(ps0[0]-5,ps0[1],ps0[0]+5,ps0[1]);
		g.drawLine(ps0[0],ps0[1]-5,ps0[0],ps0[1]+5);
	}

	// Draw bounding box
	g.setColor(Color.BLUE);
	ps0=convGtoS2(q[4]);
	ps1=convGtoS2(q[5]);
	ps2=convGtoS2(q[7]);
	ps3=convGtoS2(q[6]);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	g.drawLine(ps1[0],ps1[1],ps2[0],ps2[1]);
	g.drawLine(ps2[0],ps2[1],ps3[0],ps3[1]);
	g.drawLine(ps3[0],ps3[1],ps0[0],ps0[1]);
	// Draw wheel front
	ps0=convGtoS2(q[0]);
	ps1=convGtoS2(q[1]);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Draw wheel back
	ps0=convGtoS2(q[2]);
	ps1=convGtoS2(q[3]);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Draw tire front
	angle=ti*Math.PI/180; // front angle
	p[0]=q[0][0]-tread/2*Math.sin(angle);
	p[1]=q[0][1]+tread/2*Math.cos(angle);
	ps0=convGtoS2(p);
	p[0]=q[0][0]+tread/2*Math.sin(angle);
	p[1]=q[0][1]-tread/2*Math.cos(angle);
	ps1=convGtoS2(p);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Draw tire front
	angle=to*Math.PI/180;
	p[0]=q[1][0]-tread/2*Math.sin(angle);
	p[1]=q[1][1]+tread/2*Math.cos(angle);
	ps0=convGtoS2(p);
	p[0]=q[1][0]+tread/2*Math.sin(angle);
	p[1]=q[1][1]-tread/2*Math.cos(angle);
	ps1=convGtoS2(p);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Draw tire back
	p[0]=q[2][0];
	p[1]=q[2][1]+tread/2;
	ps0=convGtoS2(p);
	p[0]=q[2][0];
	p[1]=q[2][1]-tread/2;
	ps1=convGtoS2(p);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Draw tire back
	p[0]=q[3][0];
	p[1]=q[3][1]+tread/2;
	ps0=convGtoS2(p);
	p[0]=q[3][0];
	p[1]=q[3][1]-tread/2;
	ps1=convGtoS2(p);
	g.drawLine(ps0[0],ps0[1],ps1[0],ps1[1]);
	// Center point
	g.setColor(Color.RED);
	p[0]=q[2][0];
	p[1]=q[2][1];
	ps2=convGtoS2(p);
	g.fillOval(ps2[0]-2,ps2[1]-2,4,4);

	// During the parking pull-out (fr 2) the traces are not drawn.
	if(fr==2) { if(param0==2) paint2Park(g); return; }
	for(int k=0;k<8;k++) {
		g.setColor(cc[k]);
		for(int i=0;i<nq;i++) {
			ps1=convGtoS2(qr[k][i],0);
			// ps2 carries the previous point; the i>0 test keeps each trace from joining the end
			// of the previous one.
			if(i>0) g.drawLine(ps2[0],ps2[1],ps1[0],ps1[1]);
			ps2[0]=ps1[0];
			ps2[1]=ps1[1];
		}
	}
	if(param0==2) paint2Park(g);
}

public void paint2Park(Graphics g) {
	int[] ps2=new int[2],ps3=new int[2];
	double[] p=new double[2];
	
	// Blanks an area of the panel before writing the parking figures.
	g.clearRect(w2/9,5,w2/3,h2*7/20);

	g.setColor(Color.BLUE);
	g.drawString("　・回転半径　ｒ："+"　"+df3.format(r[0]/1000)+" m",w2/9,h2*2/20);
	g.drawString("　・ﾎｲｰﾙﾍﾞｰｽ　ｗ："+"　"+df3.format(w/1000)+" m",w2/9,h2*3/20);
	g.drawString("　・前部長さ　ｆ："+"　"+df3.format(a1/1000)+" m",w2/9,h2*4/20);
	g.drawString("　・前車の幅　ｂ："+"　"+df3.format(b0/1000)+" m",w2/9,h2*5/20);
	if(deltaL>0 && fr==1) {
		g.drawString("「完璧な公式」による計算結果",w2/9,h2*1/20);
		g.drawString("　・付加長さ　ΔL："+"＋"+df3.format(deltaL/1000)+" m",w2/9,h2*6/20);
		g.drawString("　・最小スペース："+"　"+df3.format((a+deltaL)/1000)+" m",w2/9,h2*7/20);
	}
	g.drawString("( grid幅 = 1m )",10,h2-10);

	g.setColor(Color.RED);
	// Gap between the two parked cars: a+deltaL during the final forward run, otherwise a. This
	// matches the minimum space shown.
	double da=a;
	if(fr==1) da=deltaL;
	// The front parked car spans b0 in x and a0 in y, starting the gap length above q4y. The other
	// red line is drawn 10 m to the right of its far edge.
	p[0]=q4x+b0;
	p[1]=q4y+da;
	ps2=convGtoS2(p,0);
	int len=(int)(10000*sf);
	g.drawLine(ps2[0]+len,0,ps2[0]+len,h2);
	p[0]=q4x;
	p[1]=q4y+da+a0;
	ps3=convGtoS2(p,0);
	g.drawLine(ps3[0],0,ps3[0],h2); g.drawLine(ps3[0]-2,0,ps3[0]-2,h2);
	g.setColor(new Color(0xcc0000));
	g.fillRect(ps3[0],ps3[1],ps2[0]-ps3[0],ps2[1]-ps3[1]);
	// The rear parked car ends a below q4y, just behind where the simulated car started.
	p[0]=q4x+b0;
	p[1]=q4y-a-a0;
	ps2=convGtoS2(p,0);
	p[0]=q4x;
	p[1]=q4y-a;
	ps3=convGtoS2(p,0);
	g.fillRect(ps3[0],ps3[1]+2,ps2[0]-ps3[0],ps2[1]-ps3[1]);
}


public void resetView(int clear) {
	sf=0.02;
	// The world origin is drawn at half width (a third in parking mode) and two thirds down.
	zmcs[0]=w2/2;
	if(param0==2) zmcs[0]=w2/3;
	zmcs[1]=h2*2/3;
	for(int k=0;k<2;k++) {
		zmc[k]=0;
	}
	try {
		a=Double.parseDouble(tfA.getText());  // 全長 [mm]
		b=Double.parseDouble(tfB.getText()); // 全幅 
		w=Double.parseDouble(tfW.getText()); // ホイールベース
		t=Double.parseDouble(tfT.getText());  // トレッド
		// In parking mode b0 takes the front car's width and the tread is set to the full body
		// width.
		if(param0==2) { b0=t; t=b; }
		a1=Double.parseDouble(tfA1.getText()); // フロントオーバーハングの長さ
		tmax=Double.parseDouble(tfTmax.getText()); // ハンドルを一杯切った時の前輪（内輪）の切れ角 [°]
	} catch(Exception e) {};
	// The car starts a quarter of the panel width right of the origin; setPos then records the
	// first trace point.
	x=w2/4/sf; y=0; nq=0;
	if(clear==0) {
		ang=0;
		to=0; ti=0; for(int i=0;i<8;i++) r[i]=0;
	}
	setPos();
	if(param0==2) {
		a0=1.2*a; // 縦列駐車 八の字余裕分
		double R=tmax*1000;
		double betaa=w/R;
		// The Tmax field is a radius R. w/R is the sine of the outer front angle, the next step
		// turns it into a tangent, and calcAng's relation is then solved for the inner angle.
		// Example: R=4.9 m, w=2600 and t=1695 give tan 0.626, then 1/(1.597-0.652)=1.058, so about
		// 46.6°.
		double deltaa=1.0/(1.0/(betaa/Math.sqrt(1-betaa*betaa))-t/w);
		tmax=Math.atan(deltaa)*180/Math.PI;
		// The negative angle steers right; fr 2 starts the forward pull-out, and deltaL 0 marks
		// that the space has not yet been computed.
		ang=0; ti=-tmax;
		to=calcAng(ti);
		calcRadius(); q4x=q[4][0]; q4y=q[4][1]; setPos();
		fr=2; deltaL0=deltaL=0;
	}
}

public void run() {
	double ang2,step,angle,xx,yy,sinAng,cosAng;
	System.out.println("+++ run() +++");
	setPos();

	while(true) {
		// Integer division: speed 5 sleeps 10 ms, and in phase 2 any speed above 5 sleeps 0 ms.
		try { if(fr==2) th.sleep(5/speed); else th.sleep(50/speed); } catch(InterruptedException e){ return; }
		if(runFlag==1) {
			// Each tick moves 50 mm forward or back, or 100 mm in the pull-out.
			step=fr*50;
			ang2=0;
			angle=ang*Math.PI/180;
			sinAng=Math.sin(angle);
			cosAng=Math.cos(angle);
			// A heading of 0 points along +y, so straight motion is (-sin, cos).
			if(ti==0) {
				xx=-step*sinAng;
				yy=step*cosAng;
				x+=xx;
				y+=yy;
			} else {
				x0=x-Math.signum(ti)*r[2]*Math.cos(angle);
				y0=y-Math.signum(ti)*r[2]*Math.sin(angle);
				// The step is the arc length of the inner front wheel (left for ti>0, right for
				// ti<0), so ang2=step/radius is the rotation about the centre.
				if(ti>0) ang2=step/r[0];
				else ang2=-step/r[1];
				ang+=ang2*180/Math.PI;
				if(ang>360) ang-=360;
				if(ang<0) ang+=360;
				xx=(x-x0)*Math.cos(ang2)-(y-y0)*Math.sin(ang2)+x0;
				yy=(x-x0)*Math.sin(ang2)+(y-y0)*Math.cos(ang2)+y0;
				x=xx;
				y=yy;
			}
			// Clothoid mode increases the steering 0.1° per tick. Once it passes 90° runFlag drops
			// to 0 and the loop ends.
			if(cFlag==1) {
				ti=ti+0.1;
				to=calcAng(ti);
				calcRadius();
				if(ti>90) runFlag=0;
			}
			setPos();
			if(fr!=2) repaint();

			if(param0==2) {
				if(fr==2 && qr[4][nq-1][0]>q4x+b0 && deltaL==0) {
					// deltaL0 interpolates the y where the left front corner's trace crosses the
					// front car's right edge. deltaL is a closed form from the same circle, using
					// the distance to the rear axle, sqrt(r²-w²), reduced by b0.
					deltaL0=qr[4][nq-2][1]+(q4x+b0-qr[4][nq-2][0])*(qr[4][nq-1][1]-qr[4][nq-2][1])/(qr[4][nq-1][0]-qr[4][nq-2][0])-q4y;
					deltaL=Math.sqrt(r[0]*r[0]-w*w+(w+a1)*(w+a1)-Math.pow((Math.sqrt(r[0]*r[0]-w*w)-b0),2))-w-a1;
					// A nonzero value stops the deltaL==0 test from computing the space again.
					if(deltaL==0) deltaL=0.001;
				}
				if(fr==2 && qr[6][nq-1][0]>q4x+b0*1.2) {
					repaint();
					try { th.sleep(500); } catch(InterruptedException e){ return; }
					// Once the left rear corner clears the front car's far side, the car reverses
					// along the same arc with a fresh trace.
					fr=-1; nq=0;
				} else
				if(fr==-1 && qr[6][nq-1][1]<=q4y-a) {
					try { th.sleep(500); } catch(InterruptedException e){ return; }
					for(int k=0;k<10;k++) {
						y=y+deltaL/2/10;
						setPos();
						repaint();
						try { th.sleep(50); } catch(InterruptedException e){ return; }
					}
					try { th.sleep(500); } catch(InterruptedException e){ return; }
					for(int k=0;k<10;k++) {
						y=y-deltaL/2/10;
						setPos();
						repaint();
						try { th.sleep(50); } catch(InterruptedException e){ return; }
					}
					try { th.sleep(500); } catch(InterruptedException e){ return; }
					fr=1; ang=0;
				} else
				if(fr==1 && qr[6][nq-1][0]>q4x+b0*1.2) {
					btnStart.setBackground(Color.GREEN); btnStart.setText("Start");
					runFlag=0;
				}
			}
		}
		// Reset interrupts the thread, which ends at its next sleep; the run's own end (runFlag 0)
		// ends it here, and runFlag 2 keeps it sleeping without moving.
		if(runFlag==0) break;
	}
}

public void setBF1(JLabel lab) {
	lab.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
	lab.setForeground(Color.BLUE);
}
public void setBF2(JLabel lab) {
	lab.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
}

/**
 * Points are placed with heading 0 around (x,y), with the right side t to the right and the body
 * overhanging (b-t)/2 on each side.
 */
public void setPos() {
	double angRad,sinAng,cosAng;
	// 車輪4カ所と車体の四隅
	q[0][0]=x; q[0][1]=y+w;
	q[1][0]=x+t; q[1][1]=y+w;
	q[2][0]=x; q[2][1]=y;
	q[3][0]=x+t; q[3][1]=y;
	
	q[4][0]=x-(b-t)/2; q[4][1]=y+w+a1;
	q[5][0]=x+t+(b-t)/2; q[5][1]=y+w+a1;
	q[6][0]=x-(b-t)/2; q[6][1]=y+w+a1-a;
	q[7][0]=x+t+(b-t)/2; q[7][1]=y+w+a1-a;
	// When the trace arrays are full only q is updated, so the drawn paths stop growing.
	if(nq>=NQ) return;
	angRad=ang*Math.PI/180;
	sinAng=Math.sin(angRad);
	cosAng=Math.cos(angRad);
	for(int i=0;i<8;i++) {
		// Rotates each point by the heading about the left rear wheel before storing it.
		qr[i][nq][0]=(q[i][0]-x)*cosAng-(q[i][1]-y)*sinAng+x;
		qr[i][nq][1]=(q[i][0]-x)*sinAng+(q[i][1]-y)*cosAng+y;
	}
	nq++;
}

public void setToolTip() {
	labA.setToolTipText("車の全長");
	labB.setToolTipText("車の全幅");
	labW.setToolTipText("前輪の車軸中心から後輪の車軸中心までの距離");
	labT.setToolTipText("左右の車輪間の距離");
	labA1.setToolTipText("フロントオーバーハングの長さ");
	labTmax.setToolTipText("ハンドルを一杯切った時の前輪（内輪）の切れ角");
}

}
