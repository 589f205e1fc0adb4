<?xml version='1.0' encoding='ISO-8859-1' ?>
<helpset version="1.0">
  <title>Follow The Evidence Help</title>
  <maps>
    <homeID>Using the Project Workspace</homeID>
    <mapref location="help/Map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>help/TOC.xml</data>
  </view>
</helpset>
